/*
 * Lists the user's calls from the history cache and lets finished calls be deleted on the server.
 * getView binds each call's text, formatted date, message counts and status label. For finished
 * calls it shows a delete icon whose listener asks for confirmation. Confirming starts
 * AsyncDeleteCalled with the cached user's seed and id, which on success removes the call from the
 * cache and refreshes the list. It then shows the server's message or a fallback message in a
 * dialog, and may log the user out.
 */
package br.com.zalrevio.grampsecurity.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.bo.HistoryBO;
import br.com.zalrevio.grampsecurity.cache.HistoryCacheController;
import br.com.zalrevio.grampsecurity.cache.UserCacheController;
import br.com.zalrevio.grampsecurity.exceptions.WithoutInternetException;
import br.com.zalrevio.grampsecurity.response.GenericResponse;
import br.com.zalrevio.grampsecurity.to.Called;
import br.com.zalrevio.grampsecurity.to.User;
import br.com.zalrevio.grampsecurity.util.DateUtils;
import br.com.zalrevio.grampsecurity.util.SessionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class HistoryListAdapter extends BaseAdapter
{
	/**
	 * Holds the row's child views in the row's tag so recycled rows reuse the lookups.
	 */
	public static class ViewHolder
	{
		private TextView tvTexto;
		private TextView tvDate;
		private TextView tvAllMessages;
		private TextView tvStatus;
		private ImageView ivDelete;
		private LinearLayout llMessages;
	}

	private Activity activity;
	private LayoutInflater inflater;
	private List<Called> calledListItems;

	public HistoryListAdapter(Activity activity)
	{
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The calls shown come from the history cache as read here; getCount and getView index
		// into this list.
		this.calledListItems = HistoryCacheController.getHistoryCache(activity);
		this.activity = activity;
	}

	@Override
	public int getCount()
	{
		return calledListItems.size();
	}

	@Override
	public Called getItem(int index)
	{
		return calledListItems.get(index);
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

		// A row is inflated and its views cached only when the list has none to recycle.
		if(view == null)
		{
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.history_list_item, parent, false);
			holder.tvTexto = (TextView) view.findViewById(R.id.history_list_item_text_view_message);
			holder.tvDate = (TextView) view.findViewById(R.id.history_list_item_text_view_date);
			holder.tvAllMessages = (TextView) view.findViewById(R.id.history_list_item_text_view_all_messages);
			holder.tvStatus = (TextView) view.findViewById(R.id.history_list_item_text_view_status);
			holder.ivDelete = (ImageView) view.findViewById(R.id.history_list_item_image_view_x);
			holder.llMessages = (LinearLayout) view.findViewById(R.id.history_list_item_linear_layout_messages);

			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}

		Called c = calledListItems.get(position);

		if(c != null)
		{
			String date = DateUtils.dateFormatter(c.getData_hora());
			holder.tvTexto.setText(c.getTexto());
			holder.tvDate.setText(date);

			// Status "5" marks a finished call. It hides the message counts and shows the delete
			// icon, and the else branch reverses both, so recycled rows never keep the wrong pair.
			if(c.getStatus().equals("5"))
			{
				holder.tvStatus.setText(activity.getResources().getString(R.string.done));
				holder.llMessages.setVisibility(View.GONE);
				holder.ivDelete.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.llMessages.setVisibility(View.VISIBLE);
				holder.ivDelete.setVisibility(View.GONE);

				holder.tvAllMessages.setText(c.getMensagens_total());

				// New messages are appended only when the count is non-blank and not "0". For
				// example, a total of "4" with "2" new reads "4 + 2", while "4" with "0" new stays
				// "4".
				if(StringUtils.isNotBlank(c.getMensagens_novas()) && !c.getMensagens_novas().equals("0"))
				{
					holder.tvAllMessages.setText(holder.tvAllMessages.getText() + " + " + c.getMensagens_novas());
				}

				// Statuses 1 and 3 map to the same label; 2, 4 and 6 each get their own.
				if(c.getStatus().equals("1"))
				{
					holder.tvStatus.setText("Em aberto");
				}
				else if(c.getStatus().equals("2"))
				{
					holder.tvStatus.setText("Em análise");
				}
				else if(c.getStatus().equals("3"))
				{
					holder.tvStatus.setText("Em aberto");
				}
				else if(c.getStatus().equals("4"))
				{
					holder.tvStatus.setText("Em atendimento");
				}
				else if(c.getStatus().equals("6"))
				{
					holder.tvStatus.setText("Chamado improcedente");
				}
			}

			// A new listener is attached on every bind so that a recycled row deletes the call it
			// now shows, not the one it showed before.
			holder.ivDelete.setOnClickListener(new OnDeleteHistoryClickListener(c));
		}

		return view;
	}

	/**
	 * Carries the call bound to its row, so the confirmation and delete act on that call.
	 */
	private class OnDeleteHistoryClickListener implements View.OnClickListener
	{
		private Called called;

		public OnDeleteHistoryClickListener(Called called)
		{
			this.called = called;
		}

		@Override
		public void onClick(View view)
		{
			// The user is read from the cache at click time; without one there is no seed or id to
			// send, so the session is ended.
			final User user = UserCacheController.getUserCache(activity);

			if(user != null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getResources().getString(R.string.remove_done_title));
				builder.setMessage(activity.getResources().getString(R.string.remove_done_message));
				builder.setCancelable(false);
				builder.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// The dialog is closed before the task starts, which then shows its own
						// progress dialog.
						new AsyncDeleteCalled(activity, user.getSeed(), user.getUser_id(), called).execute();
					}
				});
				builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				builder.create().show();
			}
			else
			{
				// Se deu algum problema pra recuperar o usuário na cache, então logout
				SessionUtils.logout(activity);
			}
		}
	}

	/**
	 * Deletes one call on the server off the UI thread. The title and message fields carry failure
	 * text from doInBackground to onPostExecute, and later hold the text for the result dialog.
	 */
	private class AsyncDeleteCalled extends AsyncTask<Void, Void, GenericResponse>
	{
		private Activity activity;
		private String seed;
		private Integer user_id;
		private Called called;

		private ProgressDialog progressDialog;
		private String title;
		private String message;

		public AsyncDeleteCalled(Activity activity, String seed, Integer user_id, Called called)
		{
			this.activity = activity;
			this.seed = seed;
			this.user_id = user_id;
			this.called = called;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the wait dialog is up before the
			// request starts; onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(activity, null, activity.getResources().getString(R.string.wait));
		}

		@Override
		protected GenericResponse doInBackground(Void... params)
		{
			try
			{
				// The server is told which call to delete by its id, along with the user's seed
				// and id.
				return new HistoryBO().deleteCalled(activity, seed, user_id, called.getId());
			}
			catch (WithoutInternetException e)
			{
				// A missing connection and any other exception each set their own title and
				// message and then fall through to return null.
				title = activity.getResources().getString(R.string.without_connection_server);
				message = activity.getResources().getString(R.string.check_your_connection);
			}
			catch (Exception e)
			{
				title = activity.getResources().getString(R.string.ops);
				message = activity.getResources().getString(R.string.error_occurred);
			}

			return null;
		}

		@Override
		protected void onPostExecute(final GenericResponse genericResponse)
		{
			super.onPostExecute(genericResponse);
			progressDialog.dismiss();

			// Non-blank failure text means doInBackground caught an exception, so that text is
			// kept and the response is not examined.
			if(!StringUtils.isBlank(title) || !StringUtils.isBlank(message))
			{
				// OK
			}
			else
			{
				// Success needs the success flag and a number of 1. Only then is the call removed
				// from the cache and the list told to redraw, with the server's own title and
				// message shown.
				if(genericResponse != null && genericResponse.getSucesso() && genericResponse.getNumber() == 1)
				{
					HistoryCacheController.removeCalled(activity, called);
					notifyDataSetChanged();

					title = genericResponse.getTitle();
					message = genericResponse.getMensagem();
				}
				else
				{
					// Generic error text is used first, and each part is replaced by the server's
					// title or message when that part is non-blank.
					title = activity.getResources().getString(R.string.ops);
					message = activity.getResources().getString(R.string.error_occurred);

					if(genericResponse != null)
					{
						if(StringUtils.isNotBlank(genericResponse.getTitle()))
						{
							title = genericResponse.getTitle();
						}

						if(StringUtils.isNotBlank(genericResponse.getMensagem()))
						{
							message = genericResponse.getMensagem();
						}
					}
				}
			}

			// The dialog is shown only when both title and message are non-blank, so a response
			// that lacks either shows nothing.
			if(StringUtils.isNotBlank(title) && StringUtils.isNotBlank(message))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						// Response numbers 8 and 9 end the session once the user dismisses the
						// dialog.
						if(genericResponse != null && (genericResponse.getNumber() == 8 || genericResponse.getNumber() == 9))
						{
							// Logout
							SessionUtils.logout(activity);
						}
					}
				});

				builder.create().show();
			}
		}
	}
}
