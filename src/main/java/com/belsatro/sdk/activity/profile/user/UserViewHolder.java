package com.belsatro.sdk.activity.profile.user;

import android.view.View;
import android.widget.TextView;

/**
 * View tag of a profile spinner row.
 */
public class UserViewHolder {

    private final TextView text;

    public UserViewHolder(View view) {
        text = view.findViewById(android.R.id.text1);
    }

    public TextView getText() {
        return text;
    }
}
