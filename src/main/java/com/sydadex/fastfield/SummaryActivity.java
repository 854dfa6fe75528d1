/*
 * Shows the result of running every summary rule over the current form: one card per reported
 * item, each with the trigger field's name, a view of its value and a nested list of included
 * fields. onCreate collects items from each top-level summary section and from that section's
 * subform sections, attaches value views built by FieldUtils, and hands the flat list to
 * SummaryAdapter. An empty list shows a no-issues message instead. SummaryAdapter binds each card
 * and gives it its own IncludeItemsAdapter for the included fields. Value views are created once,
 * stored on the items, and moved into whichever row binds them.
 */
package com.sydadex.fastfield;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydadex.fastfield.fieldmodels.SummaryIncludeItem;
import com.sydadex.fastfield.fieldmodels.SummaryItem;
import com.sydadex.fastfield.fieldmodels.SummarySection;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;

import java.util.ArrayList;
import java.util.List;

public class SummaryActivity extends AppCompatActivity {

    private static final String TAG = "SummaryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);

        TextView textIssuesFound = findViewById(R.id.txtIssuesFoundLabel);
        RecyclerView recyclerViewSummary = findViewById(R.id.rvSummary);


        ActionBar ab = getSupportActionBar();
        if (ab!=null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.form_summary);
        }

        // The title is set before this check; setup stops only if the helper finished the
        // activity.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (this.isFinishing()) {
                return;
            }
        }

        // Declares that the list's own size does not depend on its contents, so RecyclerView can
        // skip relayout when items change.
        recyclerViewSummary.setHasFixedSize(true);
        recyclerViewSummary.setLayoutManager(new LinearLayoutManager(this));

        List<SummarySection> summarySectionList = RuleUtilities.fireAllSummaryRulesForForm(GlobalState.getInstance().currentForm);
        List<SummaryItem> summaryItems = new ArrayList<>();

        // Items are gathered in order: a section's own items, then those of its subform sections,
        // then the next section.
        for (SummarySection summarySection : summarySectionList) {
            populateSummaryItemViews(summaryItems, summarySection);

            List<SummarySection> subFormSummarySections = summarySection.getSubFormSummarySections();
            if (subFormSummarySections != null && !subFormSummarySections.isEmpty()) {
                for (SummarySection subFormSection : subFormSummarySections) {
                    populateSummaryItemViews(summaryItems, subFormSection);
                }
            }
        }

        // With no items, no adapter is set and only the label text changes.
        if (!summaryItems.isEmpty()) {
            recyclerViewSummary.setAdapter(new SummaryAdapter(summaryItems));
        } else {
            textIssuesFound.setText(R.string.no_summary_issues_found);
        }
    }

    /**
     * Appends the section's items to the shared list, then sets a value view on every item in that
     * list. Each view is built by FieldUtils.getFieldView from the item's trigger field type, key,
     * containing subform key, instance number and value.
     */
    private void populateSummaryItemViews(List<SummaryItem> summaryItems, SummarySection summarySection) {
        summaryItems.addAll(summarySection.getSummaryItems());
        for (SummaryItem summaryItem : summaryItems) {
            summaryItem.setFieldValueView(
                FieldUtils.getFieldView(SummaryActivity.this,
                    summaryItem.getTriggerFieldType(),
                    summaryItem.getTriggerFieldKey(),
                    summaryItem.getContainingSubFormFieldKey(),
                    summaryItem.getSubFormInstanceNumber(),
                    summaryItem.getTriggerFieldValue()
                )
            );
            // Included fields reuse the trigger item's field key, subform key and instance number,
            // and differ only in field type and value.
            if (summaryItem.getIncludeItems() != null && !summaryItem.getIncludeItems().isEmpty()) {
                for (SummaryIncludeItem summaryIncludeItem : summaryItem.getIncludeItems()) {
                    summaryIncludeItem.setFieldValueView(
                        FieldUtils.getFieldView(SummaryActivity.this,
                            summaryIncludeItem.getFieldType(),
                            summaryItem.getTriggerFieldKey(),
                            summaryItem.getContainingSubFormFieldKey(),
                            summaryItem.getSubFormInstanceNumber(),
                            summaryIncludeItem.getFieldValue()
                        )
                    );
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        GlobalState gs = GlobalState.getInstance();

        if (gs.currentForm != null) {
            savedInstanceState.putString("currentFormInstanceId", gs.currentForm.getSubmissionId());
        }
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        // Every menu item is reported as handled, even when it is not Up, so the superclass never
        // sees it.
        if (id == android.R.id.home) {
            //return from wherever you came from without further processing
            this.finish();
        }

        return true;
    }

    private static class SummaryViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView textFieldName;
        LinearLayoutCompat layoutSummaryFieldValue;
        LinearLayoutCompat layoutIncludeItems;
        View viewSummaryIncludeSeparator;
        TextView txtIncludedFieldsLabel;
        ConstraintLayout layoutSummaryItemContent;

        /**
         * Each card shows its included items in its own vertical list. The layout manager is set
         * once per holder, and a new adapter is attached on each bind.
         */
        private final RecyclerView includeItemsRecycler;

        private SummaryViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardViewSummary);
            textFieldName = itemView.findViewById(R.id.txtFieldName);
            layoutSummaryFieldValue = itemView.findViewById(R.id.lytSummaryFieldValue);
            layoutIncludeItems = itemView.findViewById(R.id.layoutIncludeItems);
            viewSummaryIncludeSeparator = itemView.findViewById(R.id.viewSummaryIncludeSeparator);
            txtIncludedFieldsLabel = itemView.findViewById(R.id.txtIncludedFieldsLabel);
            layoutSummaryItemContent = itemView.findViewById(R.id.layoutSummaryItemContent);

            includeItemsRecycler = itemView.findViewById(R.id.rvIncludeItems);
            includeItemsRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.VERTICAL, false));
        }
    }

    private static class SummaryAdapter extends RecyclerView.Adapter<SummaryViewHolder> {
        List<SummaryItem> summaryItems;

        SummaryAdapter(List<SummaryItem> summaryItems) {
            this.summaryItems = summaryItems;
        }

        @NonNull
        @Override
        public SummaryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_summary, parent, false);
            return new SummaryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull SummaryViewHolder summaryViewHolder, int position) {
            SummaryItem summaryItem = summaryItems.get(position);
            summaryViewHolder.textFieldName.setText(summaryItem.getTriggerFieldName());
            // A recycled row may still hold a previous item's view, so its value container is
            // cleared first.
            summaryViewHolder.layoutSummaryFieldValue.removeAllViews();
            if (summaryItem.getFieldValueView() != null) {
                View fieldValueView = summaryItem.getFieldValueView();
                // A view can have only one parent, so one still attached to another row is
                // detached before it is added here.
                if (fieldValueView.getParent() != null) {
                    ((ViewGroup) fieldValueView.getParent()).removeView(fieldValueView);
                }
                summaryViewHolder.layoutSummaryFieldValue.addView(fieldValueView);
            }
            // The separator and label show whenever the include list exists, even when it is
            // empty; only null hides them.
            summaryViewHolder.viewSummaryIncludeSeparator.setVisibility(summaryItem.getIncludeItems() != null ? View.VISIBLE : View.GONE);
            summaryViewHolder.txtIncludedFieldsLabel.setVisibility(summaryItem.getIncludeItems() == null ? View.GONE : View.VISIBLE);

            // A fresh adapter is made on each bind; with a null list it reports zero rows.
            SummaryActivity.IncludeItemsAdapter includeItemsAdapter = new SummaryActivity.IncludeItemsAdapter(summaryItem.getIncludeItems());
            summaryViewHolder.includeItemsRecycler.setAdapter(includeItemsAdapter);
        }

        @Override
        public int getItemCount() {
            return summaryItems.size();
        }
    }

    private static class IncludeItemsAdapter extends RecyclerView.Adapter<IncludeItemViewHolder> {
        List<SummaryIncludeItem> includeItems;

        IncludeItemsAdapter(List<SummaryIncludeItem> includeItems) {
            this.includeItems = includeItems;
        }

        @NonNull
        @Override
        public SummaryActivity.IncludeItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_summary_include_fields, parent, false);
            return new SummaryActivity.IncludeItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull SummaryActivity.IncludeItemViewHolder includeItemViewHolder,
                                     int position) {
            if (this.includeItems == null) {
                includeItemViewHolder.lytSummaryIncludeFieldValue.setVisibility(View.GONE);
            }
            else {
                includeItemViewHolder.txtIncludesFieldName.setText(includeItems.get(position).getFieldName());

                // a recycled holder may still hold the previous item's value view
                includeItemViewHolder.lytSummaryIncludeFieldValue.removeAllViews();

                View fieldValueView = includeItems.get(position).getFieldValueView();

                // The same single-parent rule applies as for summary cards.
                if (fieldValueView != null) {
                    if (fieldValueView.getParent() != null) {
                        ((ViewGroup) fieldValueView.getParent()).removeView(fieldValueView);
                    }
                    includeItemViewHolder.lytSummaryIncludeFieldValue.addView(fieldValueView);
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null include list yields an empty nested list rather than an error.
            return (this.includeItems != null) ? includeItems.size() : 0;
        }
    }

    private static class IncludeItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView txtIncludesFieldName;
        private final LinearLayoutCompat lytSummaryIncludeFieldValue;

        private IncludeItemViewHolder(View itemView) {
            super(itemView);

            this.txtIncludesFieldName = itemView.findViewById(R.id.txtIncludesFieldName);
            this.lytSummaryIncludeFieldValue = itemView.findViewById(R.id.lytSummaryIncludeFieldValue);

        }
    }
}
