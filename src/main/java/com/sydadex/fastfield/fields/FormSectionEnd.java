/*
 * Draws the closing bar of a form section. Its only control is an add button that appends another
 * copy of a repeatable section. The add logic matches the section header's: it checks the repeat
 * limit on this section or on its parent, updates the Section model's copy list and numbered
 * headers, and then asks the hosting activity, which must implement SectionListener, to insert the
 * new section view. For non-repeatable sections the button is hidden, and the refresh and rule
 * callbacks do nothing.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

public class FormSectionEnd extends LinearLayout implements FieldRuleListener, FieldRefreshListener, SectionListener {
    private Section mSection;
    private SectionListener mSectionListener;
    private Context mContext;
    private MaterialButton mBtnAddSection;

    /**
     * Skips initialize, so no layout or listener is set up.
     */
    public FormSectionEnd(Context context) {
        super(context);
    }

    /**
     * The section must be non-null, since initialize reads it right away.
     */
    public FormSectionEnd(Context context, Section section) {
        super(context);

        mContext = context;
        mSection = section;

        initialize();
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_section_end, this);

        // A non-Activity context fails on this cast with a plain ClassCastException; only a
        // missing SectionListener gets the custom message.
        Activity activity = (Activity)mContext;
        try {
            this.mSectionListener = (SectionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement SectionListener", activity.toString()));
        }

        mBtnAddSection = findViewById(R.id.btn_section_end_add);
        if (mSection.isRepeatable()) {
            mBtnAddSection.setOnClickListener(view -> {
                int acceptedNumberOfCopies = 0;
                boolean copyAllowed;
                // A blank parent key means this section owns the copies. Otherwise it is a copy,
                // and the limit comes from its parent.
                if (Utilities.stringIsBlank(mSection.getParentSectionKey())) {
                    // The limit includes this section: maxSections 2 allows one copy (list size 0
                    // < 1) and then refuses, with 2 in the message. A null list counts as zero
                    // copies.
                    if (mSection.getRepeatingSections() == null || mSection.getRepeatingSections().size() < mSection.getMaxSections() - 1) {
                        copyAllowed = true;
                    } else {
                        copyAllowed = false;
                        acceptedNumberOfCopies = mSection.getMaxSections();
                    }
                } else {
                    if (mSection.getParent().getRepeatingSections().size() < mSection.getParent().getMaxSections() - 1) {
                        copyAllowed = true;
                    } else {
                        copyAllowed = false;
                        acceptedNumberOfCopies = mSection.getParent().getMaxSections();
                    }
                }

                if (copyAllowed) {
                    if (Utilities.stringIsBlank(mSection.getParentSectionKey())) {
                        // Name passed to addSection: the last copy's key, or this section's own
                        // key when no copies exist yet.
                        String prevSectionKey = mSection.getSectionKey();
                        if (mSection.getRepeatingSections() != null && mSection.getRepeatingSections().size() > 0)
                            prevSectionKey = mSection.getRepeatingSections().get(mSection.getRepeatingSections().size() - 1).getSectionKey();

                        mSection.incrementSectionCount();
                        Section newSection = Section.copySection(mSection, false, true);
                        if (mSection.getRepeatingSections() == null)
                            mSection.setRepeatingSections(new ArrayList<Section>());
                        mSection.addChild(newSection);
                        renameSections(mSection);
                        addSection(prevSectionKey, newSection);
                    } else {
                        // From a copy, the parent is copied and its last copy's key is passed as
                        // the previous key.
                        String prevSectionKey = mSection.getParent().getRepeatingSections().get(mSection.getParent().getRepeatingSections().size() - 1).getSectionKey();
                        mSection.getParent().incrementSectionCount();
                        Section newSection = Section.copySection(mSection.getParent(), false, false);
                        mSection.getParent().addChild(newSection);
                        renameSections(mSection.getParent());
                        addSection(prevSectionKey, newSection);
                    }
                } else {
                    // Shown when the limit is hit; the dialog's single button just closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.max_sections_reached);
                    builder.setMessage(String.format("%s %s %s", mContext.getString(R.string.max_sections_reached_msg), acceptedNumberOfCopies, mContext.getString(R.string.max_sections_reached_msg_contd)));
                    builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    });
                    builder.show();
                }
            });
        } else {
            mBtnAddSection.setVisibility(View.GONE);
        }
    }

    /**
     * Rename repeating sections based on position.
     */
    private void renameSections(Section section) {
        if (section == null || section.getRepeatingSections() == null)
            return;
        // Numbers from 1 in list order with the owner's header, so "Crew" with two copies gives
        // "Crew(1)" and "Crew(2)".
        int i = 1;
        for (Section curSection : section.getRepeatingSections()) {
            curSection.setSectionHeader(String.format("%s(%s)", section.getSectionHeader(), i++));
        }
    }

    /**
     * No value, enabled state or refresh applies to this bar, so these callbacks do nothing.
     */
    @Override
    public void clearValue() {

    }

    @Override
    public void setEnabled(Boolean isEnabled) {

    }

    @Override
    public void render(Field dynamicField) {

    }

    @Override
    public void addSection(String name, Object section) {
        // Section changes pass straight to the activity's SectionListener.
        this.mSectionListener.addSection(name, section);
    }

    @Override
    public void removeSection(String name, Object section) {
        this.mSectionListener.removeSection(name, section);
    }

    @Override
    public boolean namesUnique(Object section) {
        return this.mSectionListener.namesUnique(section);
    }
}
