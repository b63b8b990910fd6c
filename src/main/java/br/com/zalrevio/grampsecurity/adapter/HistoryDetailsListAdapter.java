/*
 * Renders the message thread of one call as chat rows in a list. The constructor loads that call's
 * messages from the message cache by call id. getView then binds each message into a recycled row
 * that holds two blocks: one is shown and the other hidden according to the message type, and only
 * the resident block carries a read mark.
 */
package br.com.zalrevio.grampsecurity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.cache.MessageCalledCacheController;
import br.com.zalrevio.grampsecurity.to.Message;
import br.com.zalrevio.grampsecurity.util.DateUtils;

import java.util.List;

public class HistoryDetailsListAdapter extends BaseAdapter
{
	/**
	 * Holds the row's child views in the row's tag, so a recycled row skips repeated findViewById
	 * lookups.
	 */
	public static class ViewHolder
	{
		private LinearLayout llChatVigilant;
		private TextView tvMessageVigilant;
		private TextView tvDateVigilant;
		private LinearLayout llChatResident;
		private TextView tvMessageResident;
		private TextView tvDateResident;
		private ImageView ivReadResident;
	}

	private Context context;
	private LayoutInflater inflater;
	private List<Message> messageItems;

	public HistoryDetailsListAdapter(Context context, Integer called_id)
	{
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		// Messages for the given call id are fetched here, and getCount, getItem and getView all
		// read from this list.
		this.messageItems = MessageCalledCacheController.getMessageCalledCache(context, called_id);
	}

	@Override
	public int getCount()
	{
		return messageItems.size();
	}

	@Override
	public Object getItem(int i)
	{
		return messageItems.get(i);
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids are just positions, so an item's id changes when items before it move.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder holder;

		// A null view means there is no row to recycle, so one is inflated and its views are
		// looked up once and kept in the holder.
		if(view == null)
		{
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.history_details_list_item, parent, false);
			holder.llChatVigilant = (LinearLayout) view.findViewById(R.id.history_details_list_item_linear_vigilant);
			holder.tvMessageVigilant = (TextView) view.findViewById(R.id.history_details_list_item_text_view_message_vigilant);
			holder.tvDateVigilant = (TextView) view.findViewById(R.id.history_details_list_item_text_view_date_vigilant);
			holder.llChatResident = (LinearLayout) view.findViewById(R.id.history_details_list_item_linear_resident);
			holder.tvMessageResident = (TextView) view.findViewById(R.id.history_details_list_item_text_view_message_resident);
			holder.tvDateResident = (TextView) view.findViewById(R.id.history_details_list_item_text_view_date_resident);
			holder.ivReadResident = (ImageView) view.findViewById(R.id.history_details_list_item_image_view_resident);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}

		Message m = messageItems.get(position);

		if(m != null)
		{
			String date = DateUtils.dateFormatter(m.getData_hora());

			// Type "R", after surrounding spaces are trimmed, fills the vigilant block; any other
			// type fills the resident block. Both visibilities are set on every bind because a
			// recycled row may still show the other block.
			if(m.getTipo().trim().equals("R"))
			{
				holder.llChatVigilant.setVisibility(View.VISIBLE);
				holder.llChatResident.setVisibility(View.GONE);

				holder.tvMessageVigilant.setText(m.getConteudo());
				holder.tvDateVigilant.setText(date);
			}
			else
			{
				holder.llChatResident.setVisibility(View.VISIBLE);
				holder.llChatVigilant.setVisibility(View.GONE);

				holder.tvMessageResident.setText(m.getConteudo());
				holder.tvDateResident.setText(date);

				// Only a read flag of "1" shows the read icon. Otherwise the drawable is cleared,
				// so a recycled row does not keep an earlier message's icon.
				if(m.getLida().equals("1"))
				{
					holder.ivReadResident.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_read));
				}
				else
				{
					holder.ivReadResident.setImageDrawable(null);
				}
			}
		}

		return view;
	}
}
