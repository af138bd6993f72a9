/*
 * Builds each page from the arguments stored by newInstance, so the framework can recreate the
 * fragment with the same content. onCreateView reads them into the title, time and WebView.
 * onClick and onOptionsItemSelected read the link again, and the refresh item reloads the WebView
 * kept from onCreateView.
 */
package com.mivorio.dev130378.app146358;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One page of the item pager: title (a tap opens the link in the browser), time text and the item's
 * content, or, when links open in the app, the linked page itself, which the refresh item reloads.
 */
public class RSSContentFragment extends Fragment implements View.OnClickListener
{
    /**
     * Set in onCreateView; onOptionsItemSelected depends on it, so refresh only works once the
     * view exists.
     */
    private WebView webView;

    public static RSSContentFragment newInstance(String title, String link, String contentText, String timeText,
                                                 boolean openLinkInApp)
    {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", contentText);
        args.putString("time", timeText);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(args.getString("title"));
        title.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.time)).setText(args.getString("time"));
        webView = (WebView) view.findViewById(R.id.content);
        // Only the in-app mode registers an options menu, so the refresh item reaches
        // onOptionsItemSelected only in that mode.
        if (args.getBoolean("openLinkInApp")) {
            setHasOptionsMenu(true);
            webView.loadUrl(args.getString("link"));
        } else {
            // The link is passed as the base URL, so relative links and images in the content
            // resolve against it.
            webView.loadDataWithBaseURL(args.getString("link"), args.getString("content"), "text/html", "utf-8", null);
        }
        return view;
    }

    @Override
    public void onClick(View view)
    {
        try {
            UrlLauncher.openUrl(getActivity(), getArguments().getString("link"));
        } catch (ActivityNotFoundException e) {
            // ActivityNotFoundException means no installed app handles the link; a short toast is
            // shown and the fragment keeps running.
            Toast.makeText(getActivity(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != R.id.refresh)
            return super.onOptionsItemSelected(item);
        webView.reload();
        return true;
    }
}
