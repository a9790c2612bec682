/*
 * Fills item_faq rows with the question and answer of each FAQ in a list supplied by the caller;
 * the rows have no listeners.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.FAQ;

import java.util.List;

/**
 * Lists FAQs: each question with its answer.
 */
public class FAQAdapter extends RecyclerView.Adapter<FAQAdapter.FAQViewHolder> {

    /**
     * Null until setFAQList is called; getItemCount then returns zero, so nothing is bound.
     */
    private List<FAQ> faqList;
    private LayoutInflater mInflater;

    public FAQAdapter(Context mContext) {
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Keeps the list by reference and redraws every row. Later changes to the same list appear
     * only after another notify call.
     */
    public void setFAQList(List<FAQ> faqList) {
        this.faqList = faqList;
        notifyDataSetChanged();
    }

    @Override
    public FAQViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_faq, viewGroup, false);
        return new FAQViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FAQViewHolder holder, int i) {
        // Both texts are set on every bind, so a reused holder never shows an earlier entry.
        FAQ faq = faqList.get(i);
        holder.question.setText(faq.getQuestion());
        holder.answer.setText(faq.getAnswer());
    }

    @Override
    public int getItemCount() {
        return (faqList != null) ? faqList.size() : 0;
    }

    static class FAQViewHolder extends RecyclerView.ViewHolder {

        TextView question, answer;

        public FAQViewHolder(View itemView) {
            super(itemView);
            question = itemView.findViewById(R.id.question);
            answer = itemView.findViewById(R.id.answer);
        }
    }
}
