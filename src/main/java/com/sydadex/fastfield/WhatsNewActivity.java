/*
 * Shows a one-page "what's new" pager for the current app version, with dot indicators and a
 * skip/done button that closes the screen. The page text is a bulleted list built from fixed
 * strings. That list is passed with the pager and the button to an adapter.
 */
package com.sydadex.fastfield;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.sydadex.fastfield.adapters.WhatsNewViewPagerAdapter;
import com.sydadex.fastfield.model.WhatsNewPage;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String versionName = GlobalState.getInstance().getAppVersion();
        // The title reads as the localized heading, then v and the version, for example "<heading>
        // v<version>".
        setTitle(String.format("%s v%s", getString(R.string.whats_new_in), versionName));
        setContentView(R.layout.activity_whats_new);

        ViewPager2 viewPager = findViewById(R.id.viewPagerWhatsNew);

        // Buttons transparent background
        Button btnDoneSkip = findViewById(R.id.btn_skip_done);
        btnDoneSkip.setOnClickListener(this::onSkipDoneClick);
        // Passing a null drawable removes the default background from the button and, below, from
        // the tab strip.
        Drawable d = null;
        btnDoneSkip.setBackground(d);

        // Tab dots indicator
        TabLayout indicatorTabLayout = findViewById(R.id.tab_layout_whats_new);
        indicatorTabLayout.setBackground(d);

        // Build list of pages to display
        List<WhatsNewPage> whatsNewPages = new ArrayList<>();

        SpannableStringBuilder whatsNewFeature = getSpannable(new String[] {"Group Dispatch Feature", "New Multi Photo camera with touch-focus, pinch-zoom, front camera selector", "Miscellaneous fixes and improvements"});
        whatsNewPages.add(new WhatsNewPage("Updates", whatsNewFeature, null, R.color.whatsNewBlue));

        WhatsNewViewPagerAdapter whatsNewViewPagerAdapter = new WhatsNewViewPagerAdapter(this, whatsNewPages, viewPager, btnDoneSkip);
        viewPager.setAdapter(whatsNewViewPagerAdapter);

        // The empty configurator leaves each tab without text, so the tabs serve only as page
        // dots, one per page.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(indicatorTabLayout, viewPager, (tab, position) -> {

        });
        tabLayoutMediator.attach();
    }

    private void onSkipDoneClick(View view) {
        finish();
    }

    private SpannableStringBuilder getSpannable(String[] messages) {

        // Bullet gap width of 6 dp
        final int BULLET_GAP_WIDTH = (int) (ImageUtils.convertDpToPixel(6));

        // The bullet gap is 6 dp converted to pixels for the current screen density.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (int i = 0; i < messages.length; i++) {
            SpannableString spannable = new SpannableString(messages[i]);
            // Each message gets its own bullet covering its full length.
            spannable.setSpan(new BulletSpan(BULLET_GAP_WIDTH), 0, messages[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(spannable);
            // Separators go only between items, so three messages get two blank-line separators
            // and no trailing one.
            if (i + 1 < messages.length) {
                ssb.append("\n\n");
            }
        }
        return ssb;
    }
}
