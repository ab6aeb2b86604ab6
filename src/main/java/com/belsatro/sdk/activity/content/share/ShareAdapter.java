/*
 * Lists the apps that accept a plain-text ACTION_SEND and launches the chosen one with the share
 * URL as EXTRA_TEXT. The constructor starts loadTargets, which queries the package manager on a
 * worker and fills intentsByInfo and resolveInfos on the UI thread. The two collections grow
 * together: resolveInfos gives the row order and intentsByInfo holds the prepared intent for each
 * row. getView binds each row through bindRow, which loads icon and label off the UI thread, and
 * onItemClick starts the intent for the tapped position.
 */
package com.belsatro.sdk.activity.content.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.BelsatroWorkService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ShareAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    public final BelsatroWorkService workService = BelsatroWorkService.getInstance();

    public final HashMap<ResolveInfo, Intent> intentsByInfo;
    public final ArrayList<ResolveInfo> resolveInfos;
    public final PackageManager packageManager;

    /**
     * Held weakly; onItemClick ignores taps once the activity has been collected.
     */
    public final WeakReference<Activity> activityRef;
    /**
     * Stays null when the constructor gets an empty or null URL, which makes getCount report no
     * rows.
     */
    public String shareUrl;

    /**
     * The target load starts at once, so rows appear only after the background query finishes and
     * notifyDataSetChanged runs on the UI thread.
     */
    public ShareAdapter(FragmentActivity activity, String shareUrl) {
        intentsByInfo = new HashMap<>();
        resolveInfos = new ArrayList<>();
        activityRef = new WeakReference<>(activity);

        if (!TextUtils.isEmpty(shareUrl)) {
            this.shareUrl = shareUrl;
        }

        packageManager = activity.getPackageManager();
        loadTargets();
    }

    public final void loadTargets() {
        // The query runs off the UI thread. Both collections are filled on the UI thread, which
        // is then told to refresh. Entries already present are skipped, so a repeated load adds no
        // duplicate rows.
        workService.postWork(() -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");

            List<ResolveInfo> newInfos = packageManager.queryIntentActivities(share,
                    PackageManager.MATCH_DEFAULT_ONLY);
            BelsatroWorkService.runOnUiThread(() -> {
                for (ResolveInfo resolveInfo : newInfos) {
                    if (resolveInfos.contains(resolveInfo)) {
                        continue;
                    }
                    Intent action = new Intent(Intent.ACTION_SEND);
                    action.setType("text/plain");
                    action.setPackage(resolveInfo.activityInfo.packageName);
                    action.putExtra(Intent.EXTRA_TEXT, shareUrl);

                    intentsByInfo.put(resolveInfo, action);
                    resolveInfos.add(resolveInfo);
                }

                notifyDataSetChanged();
            });
        });
    }

    @Override
    public final int getCount() {
        // Counts intents rather than resolveInfos; loadTargets adds to both in the same step.
        return shareUrl != null ? intentsByInfo.size() : 0;
    }

    @Override
    public final Object getItem(int i) {
        // Returns the prepared Intent for the row, not its ResolveInfo.
        return intentsByInfo.get(resolveInfos.get(i));
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int i, View recycledView, ViewGroup parent) {
        if (recycledView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            recycledView = inflater.inflate(R.layout.share_row, parent, false);
            recycledView.setTag(new ViewHolder(recycledView));
        }

        ViewHolder holder = (ViewHolder) recycledView.getTag();
        ResolveInfo resolveInfo = resolveInfos.get(i);

        bindRow(resolveInfo, holder.image, holder.text);
        return recycledView;
    }

    public final void bindRow(ResolveInfo resolveInfo, ImageView image, TextView text) {
        // The tag keyed by this resource id holds the activity currently bound to the ImageView. If
        // the activity matches, the row is already bound and nothing is reloaded. Otherwise a
        // placeholder is shown while the icon and label load in the background.
        String key = resolveInfo.activityInfo.packageName + "/" + resolveInfo.activityInfo.name;
        // For example, a target with package p and activity p.Share gives the key "p/p.Share". The
        // same resource id serves both as the tag key and as the transparent placeholder image.
        Object tag = image.getTag(R.color.belsatro_transparent);
        if (tag != null && tag.equals(key)) {
            return;
        }
        image.setTag(R.color.belsatro_transparent, key);
        image.setImageResource(R.color.belsatro_transparent);

        workService.postWork(() -> {
            // Both loads go through the package manager on the worker; their results are applied
            // only back on the UI thread.
            Drawable drawable = resolveInfo.loadIcon(packageManager);
            CharSequence sequence = resolveInfo.loadLabel(packageManager);

            BelsatroWorkService.runOnUiThread(() -> {
                Object currentTag = image.getTag(R.color.belsatro_transparent);
                // If the view was recycled to another activity in the meantime, its tag changed and
                // this stale result is dropped.
                if (currentTag == null || currentTag.equals(key)) {
                    image.setImageDrawable(drawable);
                    text.setText(sequence);
                }
            });
        });
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long l) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        Intent intent = intentsByInfo.get(resolveInfos.get(i));
        if (intent == null) {
            return;
        }

        // Puts the current shareUrl again, so a URL changed after loadTargets built the intent is
        // still the one sent.
        intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        activity.startActivity(intent);
    }

    /**
     * Caches the row's image and text views, so getView does not search the row on each bind.
     */
    public static class ViewHolder {
        final ImageView image;
        final TextView text;

        public ViewHolder(View row) {
            image = row.findViewById(R.id.share_row_image);
            text = row.findViewById(R.id.share_row_text);
        }
    }

}
