/*
 * Fills an about screen with fixed text and sends four button taps through one click listener.
 * onAttach keeps the Context that onClick later uses to open a page, compose mail, show toasts and
 * share. onCreateView inflates the layout, writes the three text fields and registers the fragment
 * itself as the listener of each button, so every tap arrives in onClick.
 */
package ru.aldenix.radio05.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import ru.aldenix.radio05.R;
import ru.aldenix.radio05.util.AnalyticUtil;
import ru.aldenix.radio05.util.MainUtil;

public class AboutFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach and read only in onClick, so taps depend on the fragment having been
     * attached.
     */
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        TextView app_version_tv = view.findViewById(R.id.app_version);
        TextView app_site_tv = view.findViewById(R.id.app_site);
        TextView app_email_tv = view.findViewById(R.id.app_email);
        Button write_us_btn = view.findViewById(R.id.write_us_btn);
        Button rate_us_btn = view.findViewById(R.id.rate_us_btn);
        Button share_us_btn = view.findViewById(R.id.share_us_btn);
        Button privacy_policy_btn = view.findViewById(R.id.privacy_policy_btn);

        // Gives "8.2.0 (16175)"; the default locale decides how the number's digits are written.
        app_version_tv.setText(String.format(Locale.getDefault(), "%s (%d)", "8.2.0", 16175));
        app_site_tv.setText("http://station.example");
        app_email_tv.setText("support@station.example");

        write_us_btn.setOnClickListener(this);
        rate_us_btn.setOnClickListener(this);
        share_us_btn.setOnClickListener(this);
        privacy_policy_btn.setOnClickListener(this);

        return view;
    }

    public void onClick(View v) {
        // Dispatches on the tapped view's id; an id not listed here falls through and does
        // nothing.
        switch (v.getId()) {
            case R.id.privacy_policy_btn:
                final Uri uri = Uri.parse("http://station.example/privacy_policy?android");
                // startActivity throws ActivityNotFoundException when nothing can handle the view
                // intent; the catch turns that into a toast and a logged exception.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } catch (Exception e) {
                    MainUtil.showToast(context, getString(R.string.error, 543442), false);
                    AnalyticUtil.logException(e);
                }
                break;
            case R.id.write_us_btn:
                // Builds a subject from the app name and the same two literals shown on screen,
                // such as "<app name> 8.2.0 (16175)"; the body is left empty.
                String subj = String.format(Locale.getDefault(), "%s %s (%d)", getString(R.string.app_name), "8.2.0", 16175);
                MainUtil.email(context, "support@station.example", subj, "");
                break;
            case R.id.rate_us_btn:
                MainUtil.rateUs(getActivity());
                break;
            case R.id.share_us_btn:
                // requireActivity throws IllegalStateException when the fragment is not attached
                // to an activity.
                MainUtil.shareData(context, getString(R.string.app_name),
                        MainUtil.getAppMarketUrl(requireActivity()));
                break;
        }
    }
}
