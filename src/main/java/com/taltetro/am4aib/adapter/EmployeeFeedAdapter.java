/*
 * Shows the entries of a feed list owned by the caller in item_employee_feed rows: the type, the
 * text and a time of day from DateUtil.getTime. An entry with a non-empty feed URL gets a visible
 * attachment icon. Its click passes the URL and the host activity to
 * EmployeeFeedFragment.showAttachment. getItemCount and onBindViewHolder read the list reference
 * set by setEmployeeFeedList as it stands.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.EmployeeFeedFragment;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.EmployeeFeed;
import com.taltetro.am4aib.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists the entries of a day's feed: type, text and time. An entry with a picture URL shows an
 * attachment icon that opens the picture (EmployeeFeedFragment.showAttachment).
 */
public class EmployeeFeedAdapter extends RecyclerView.Adapter<EmployeeFeedAdapter.FeedViewHolder> {

    private List<EmployeeFeed> employeeFeedList;
    private LayoutInflater mInflater;
    private FragmentActivity mActivity;

    /**
     * The inflater comes from mContext, while mActivity is kept only to host the attachment
     * viewer, so the two may be different objects.
     */
    public EmployeeFeedAdapter(Context mContext, FragmentActivity activity) {
        mInflater = LayoutInflater.from(mContext);
        this.mActivity = activity;
    }

    /**
     * The list is kept by reference, so the caller refreshes it in place and calls
     * notifyDataSetChanged.
     */
    public void setEmployeeFeedList(List<EmployeeFeed> employeeFeedList) {
        this.employeeFeedList = employeeFeedList;
        notifyDataSetChanged();
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_employee_feed, viewGroup, false);
        return new FeedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FeedViewHolder holder, int i) {
        final EmployeeFeed feed = employeeFeedList.get(i);
        holder.feedType.setText(feed.getType());
        holder.feedText.setText(feed.getFeedText());
        // A null timestamp cannot become a Date, so the time is blanked. Setting the empty text
        // also clears a time left on a reused holder.
        if (feed.getTimeStamp() != null) {
            holder.feedTime.setText(DateUtil.getTime(new Date(feed.getTimeStamp())));
        } else {
            holder.feedTime.setText("");
        }
        // Both branches set the visibility and the listener, so a recycled row never shows or
        // opens an earlier entry's attachment. A null or empty URL counts as no attachment.
        if (StringUtils.isNotEmpty(feed.getFeedUrl())) {
            holder.attachment.setVisibility(View.VISIBLE);
            holder.attachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EmployeeFeedFragment.showAttachment(feed.getFeedUrl(), mActivity);
                }
            });
        } else {
            holder.attachment.setVisibility(View.GONE);
            holder.attachment.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // Zero until a list is set, which also keeps onBindViewHolder from running against a null
        // list.
        return (employeeFeedList != null) ? employeeFeedList.size() : 0;
    }

    static class FeedViewHolder extends RecyclerView.ViewHolder {

        TextView feedType, feedText, feedTime;
        ImageView attachment;

        public FeedViewHolder(View itemView) {
            super(itemView);
            feedType = itemView.findViewById(R.id.feedType);
            feedText = itemView.findViewById(R.id.feedText);
            feedTime = itemView.findViewById(R.id.feedTime);
            attachment = itemView.findViewById(R.id.attachment);
        }
    }
}
