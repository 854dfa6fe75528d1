/*
 * Renders the header of a form section and lets the user add or delete repeating copies of it,
 * keeping the Section model and the host activity in step. The inflated layout supplies a header
 * label, a delete icon and an add button. The add button is wired only for repeatable sections,
 * and the delete icon only for sections that have a parent section key. Each add or delete first
 * changes the Section model (its list of repeating copies and their numbered headers) and then
 * hands the change to the activity, which must implement SectionListener, through addSection or
 * removeSection.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

public class FormSection extends LinearLayout implements FieldRuleListener, FieldRefreshListener, SectionListener {
    private Context mContext;
    private SectionListener mSectionListener;
    private Section mSection;
    private TextView mTxtHeader;
    private ImageButton mImgBtnDeleteButton;
    private MaterialButton mBtnAddSection;

    /**
     * Needs an Activity context that implements SectionListener and a non-null section, since
     * initialize reads the section at once.
     */
    public FormSection(Context context, Section section) {
        super(context);
        mContext = context;
        mSection = section;
        initialize();
    }

    /**
     * Skips initialize, so no layout is inflated and no listener or button is set up.
     */
    public FormSection(Context context) {
        super(context);
        mContext = context;
        mSection = null;
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_section, this);

        // The Activity cast sits outside the try, so a non-Activity context fails with a plain
        // ClassCastException; only a missing SectionListener gets the custom message.
        Activity activity = (Activity)mContext;
        try {
            this.mSectionListener = (SectionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement SectionListener", activity.toString()));
        }

        mTxtHeader = findViewById(R.id.txtSectionHeader);
        this.setHeader(mSection.getSectionHeader());
        mImgBtnDeleteButton = findViewById(R.id.imgBtnSectionDelete);
        mBtnAddSection = findViewById(R.id.btn_section_add);
        if (mSection.isRepeatable()) {
            mBtnAddSection.setOnClickListener(view -> {
                int acceptedNumberOfCopies = 0;
                boolean copyAllowed;
                // A blank parent key marks the section that owns the copies in its own repeating
                // list; a copy checks its parent's list and limit instead.
                if (Utilities.stringIsBlank(mSection.getParentSectionKey())) {
                    // The limit counts this section too: with maxSections 3, a copy is allowed
                    // while fewer than 2 copies exist, so at most 3 sections in all. A null list
                    // counts as zero copies.
                    if (mSection.getRepeatingSections() == null || mSection.getRepeatingSections().size() < mSection.getMaxSections() - 1) {
                        copyAllowed = true;
                    } else {
                        copyAllowed = false;
                        acceptedNumberOfCopies = mSection.getMaxSections();
                    }
                } else {
                    // A copy without a parent reference can't be repeated, and the dialog then
                    // shows 0 as the limit.
                    if (mSection.getParent() == null) {
                        copyAllowed = false;
                    } else if (mSection.getParent().getRepeatingSections().size() < mSection.getParent().getMaxSections() - 1) {
                        copyAllowed = true;
                    } else {
                        copyAllowed = false;
                        acceptedNumberOfCopies = mSection.getParent().getMaxSections();
                    }
                }

                if (copyAllowed) {
                    if (Utilities.stringIsBlank(mSection.getParentSectionKey())) {
                        // The new section goes to the listener under the key of the last existing
                        // copy, or this section's own key when there are no copies yet.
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
                        // Adding from a copy copies the parent, not this copy, and names the
                        // parent's last copy as the previous key.
                        String prevSectionKey = mSection.getParent().getRepeatingSections().get(mSection.getParent().getRepeatingSections().size() - 1).getSectionKey();
                        mSection.getParent().incrementSectionCount();
                        Section newSection = Section.copySection(mSection.getParent(), false, false);
                        mSection.getParent().addChild(newSection);
                        renameSections(mSection.getParent());
                        addSection(prevSectionKey, newSection);
                    }
                } else {
                    // At a limit of 3, the message reads the first string, then 3, then the
                    // continuation string.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.max_sections_reached);
                    builder.setMessage(String.format("%s %s %s", mContext.getString(R.string.max_sections_reached_msg), acceptedNumberOfCopies, mContext.getString(R.string.max_sections_reached_msg_contd)));
                    builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    });
                    builder.show();
                }
            });
            if (!Utilities.stringIsBlank(mSection.getParentSectionKey())) {
                mImgBtnDeleteButton.setOnClickListener(view -> {
                    Section parentSection = mSection.getParent();
                    if (parentSection != null) {
                        // The same index is removed from the repeating list and from the
                        // sub-section key list, so both must stay in the order getPosition uses.
                        // Renumbering then closes the gap: deleting Crew(2) of three makes the old
                        // Crew(3) become Crew(2).
                        int i = parentSection.getPosition(mSection.getSectionKey());
                        if (!Utilities.stringOrListIsEmpty(parentSection.getRepeatingSections())) {
                            parentSection.getRepeatingSections().remove(i);
                        }
                        if (!Utilities.stringOrListIsEmpty(parentSection.getSubSectionKeys())) {
                            parentSection.getSubSectionKeys().remove(i);
                        }
                        renameSections(parentSection);
                    }

                    // The view is removed through the listener even when the parent is null, as
                    // long as the key isn't blank.
                    if (!Utilities.stringIsBlank(mSection.getSectionKey())) {
                        removeSection(mSection.getSectionKey(), mSection);
                    }
                });
            } else {
                mImgBtnDeleteButton.setVisibility(View.GONE);
            }
        } else {
            mImgBtnDeleteButton.setVisibility(View.GONE);
            mBtnAddSection.setVisibility(View.GONE);
        }
    }

    /**
     * Rename repeating sections based on position.
     */
    private void renameSections(Section section) {
        if (section == null || section.getRepeatingSections() == null)
            return;
        // Numbers from 1 in list order using the owner's header: "Crew" with two copies gives
        // "Crew(1)" and "Crew(2)". Only the models change; each view shows its new header when
        // render or setHeader() runs.
        int i = 1;
        for (Section curSection : section.getRepeatingSections()) {
            curSection.setSectionHeader(String.format("%s(%s)", section.getSectionHeader(), i++));
        }
    }

    private void setHeader(String header) {
        mTxtHeader.setText(header);
    }

    /**
     * Rereads the header from the model, e.g. after renameSections has renumbered it.
     */
    public void setHeader() {
        mTxtHeader.setText(mSection.getSectionHeader());
    }

    @Override
    public void render(Field dynamicField) {
        this.setHeader(mSection.getSectionHeader());
    }

    @Override
    public void addSection(String name, Object section) {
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

    @Override
    public void clearValue() {

    }

    @Override
    public void setEnabled(Boolean isEnabled) {

    }
}
