/*
 * Adapts a list of secretaries for a spinner and shows each one's name in a recycled single-text
 * row.
 */
package br.com.zalrevio.grampsecurity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.to.Secretary;

import java.util.List;

public class SpinnerAdapter extends BaseAdapter
{
	public static class ViewHolder
	{
		private TextView tvSecretary;
	}

	private Context context;
	private LayoutInflater inflater;
	private List<Secretary> secretaryList;

	/**
	 * The adapter uses the list it is given, so getCount and getView follow that list's contents.
	 */
	public SpinnerAdapter(Context context, List<Secretary> secretaryList)
	{
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.secretaryList = secretaryList;
	}

	@Override
	public int getCount()
	{
		return secretaryList.size();
	}

	@Override
	public Object getItem(int i)
	{
		return secretaryList.get(i);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder holder;

		// A row is inflated only when none can be recycled, and its text view is cached in the
		// row's tag.
		if(view == null)
		{
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.spinner_item, parent, false);
			holder.tvSecretary = (TextView) view.findViewById(R.id.spinner_item_text_view);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}

		Secretary s = secretaryList.get(position);

		// A null entry leaves the row's text as it was.
		if(s != null)
		{
			holder.tvSecretary.setText(s.getName());
		}

		return view;
	}
}
