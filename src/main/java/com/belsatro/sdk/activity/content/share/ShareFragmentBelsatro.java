/*
 * Shows the share target list for the URL stored under "intent_share_url" in the arguments.
 * updateContent posts populateTask to a worker. The task creates the ShareAdapter once, then
 * attaches it to the list on the UI thread as both adapter and click listener.
 */
package com.belsatro.sdk.activity.content.share;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;

public class ShareFragmentBelsatro extends BelsatroContentFragment {

	public ShareAdapter adapter;

	@Override
	public final int getLayout() {
		return R.layout.share_fragment;
	}

	@Override
	public final void onLayoutCreated(@NonNull View layout, Bundle savedInstanceState) {
		// The ViewHolder is kept in the layout's tag for populateTask to read.
		layout.setTag(new ViewHolder(layout));
	}

	@Override
	public final void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
		ws.postWork(populateTask);
	}

	public final Runnable populateTask = () -> {
		FragmentActivity activity = getActivity();
		Bundle bundle = getArguments();
		// The whole task is skipped if the view, the activity or the arguments are missing, which
		// leaves the list without an adapter.
		if (layout != null && activity != null && bundle != null) {
			final ViewHolder holder = (ViewHolder) layout.getTag();

			// Later updates reuse the first adapter, so the targets are not queried again.
			if (adapter == null) {
				String shareUrl = bundle.getString("intent_share_url");
				adapter = new ShareAdapter(activity, shareUrl);
			}

			activity.runOnUiThread(() -> {
				holder.list.setAdapter(adapter);
				holder.list.setOnItemClickListener(adapter);
			});
		}
	};

	public static class ViewHolder {
		final ListView list;

		public ViewHolder(View layout) {
			list = layout.findViewById(R.id.share_list);
		}
	}

}
