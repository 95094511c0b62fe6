/*
 * Shows a web article in a bottom sheet that opens fully expanded at 85% of the screen height and
 * cannot be dragged. The caller passes url, title and image in the arguments bundle. onViewCreated
 * reads them, binds the views and starts the page load, and it shows the title and header image
 * only when both strings are non-empty. The WebView client swaps the progress bar for the page
 * when loading finishes and records an article_view analytics event with the title. On a load or
 * SSL error it hides both the progress bar and the page. The close button dismisses the sheet.
 */
package abdelrahman.wifianalyzerpro;

import android.app.Dialog;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ArticleBottomSheet extends BottomSheetDialogFragment {


    WebView webView;
    ProgressBar progressBar;
    ImageView articleImage, closeButton;
    String title;
    /**
     * Becomes true after a page finishes with no error reported first.
     */
    boolean pageLoaded;
    TextView articleTitle;


    /**
     * Sets no arguments. The caller must attach a bundle with url, and optionally title and image,
     * before showing the sheet, because onViewCreated calls getArguments() without a null check.
     */
    public static ArticleBottomSheet newInstance() {
        return new ArticleBottomSheet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.article_layout, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A missing key gives null. The title and image check below treats null and empty the same
        // way.
        String url = getArguments().getString("url"), img = getArguments().getString("image");
        title = getArguments().getString("title");
        webView = getView().findViewById(R.id.webView);
        progressBar = getView().findViewById(R.id.progress);
        articleImage = getView().findViewById(R.id.aImg);
        articleTitle = getView().findViewById(R.id.aTitle);
        closeButton = getView().findViewById(R.id.aClose);

        loadArticle(url);


        // Both strings are needed. If either is missing or empty, the title and the image are
        // hidden together, so a title without an image is never shown.
        if (title != null && img != null && !title.isEmpty() && !img.isEmpty()) {
            articleTitle.setText(title);
            // Any exception while starting the Glide load is ignored, which leaves the image view
            // empty but still opens the sheet.
            try {
                com.bumptech.glide.Glide.with(getActivity()).load(img).into(articleImage);
            } catch (Exception ignore) {
            }
        } else {
            articleTitle.setVisibility(View.GONE);
            articleImage.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArticleBottomSheet.this.dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The dialog needs content before the sheet container can be looked up. This empty View
        // holds that place until the fragment attaches the layout from onCreateView.
        dialog.setContentView(new View(getContext()));
        // Any failure here, such as no activity or no container, leaves the dialog with the
        // default bottom sheet behavior.
        try {
            // The sheet container exists once content is set; looked up inside the try.
            BottomSheetBehavior behavior = BottomSheetBehavior.from(dialog.findViewById(R.id.design_bottom_sheet));
            DisplayMetrics displayMetrics = new DisplayMetrics();

            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Example: a 2000 px tall display gives a 1700 px peek height. With skipCollapsed set
            // and the state set to expanded, the sheet opens fully, and because dragging is off it
            // cannot be swiped down.
            behavior.setPeekHeight((int) (displayMetrics.heightPixels * 0.85));
            behavior.setSkipCollapsed(true);
            behavior.setDraggable(false);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        } catch (Exception ignore) {
        }

        return dialog;
    }

    /**
     * Applies the view settings, then starts loading the URL taken straight from the arguments.
     */
    void loadArticle(String url) {

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        // Page text smaller than 40 is drawn at this minimum size.
        webView.getSettings().setMinimumFontSize(40);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.loadUrl(url);
        // loadFailed belongs to this client instance, so each call to loadArticle starts with the
        // flag cleared.
        webView.setWebViewClient(new WebViewClient() {
            boolean loadFailed;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can still arrive after an error. The flag keeps the page hidden
                // in that case and skips the analytics event.
                if (loadFailed) return;
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                pageLoaded = true;
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", 0);
                    // The event carries a value of 0 and the title as the screen name. The title
                    // is null when it was not passed in the arguments.
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, title);
                    FirebaseAnalytics.getInstance(getActivity()).logEvent("article_view", bundle);
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Set before onPageFinished runs, so a failed load keeps the sheet showing only
                // its header and close button.
                loadFailed = true;
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // An SSL error is handled like a load error: the page stays hidden and no
                // analytics event is sent.
                loadFailed = true;
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
            }
        });
    }
}
