/*
 * Dashboard screen. onCreateView inflates the layout inside a width-limited wrapper. onViewCreated
 * binds the tiles and cards and wires their clicks. onResume refreshes the widget card, router
 * card and article grid, queues three delayed refreshes and starts the badge shimmer loop; onPause
 * cancels both. Card visibility comes from static flags and lists on MainActivity, and every click
 * handler first asks CallThrottle.allowCall.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;

public class RouterDashboardFragment extends Fragment implements ArticleAdapter.ArticleClickListener {
    /**
     * Static, so "widget_card_shown" is logged once across all instances of this fragment, while
     * the per-instance flags below reset with each new fragment.
     */
    private static boolean widgetCardShown = false;
    private View widgetCard;
    private View routerCard;
    private ImageView routerPhoto;
    private TextView routerModelText;
    private TextView routerDetailText;
    private RelativeLayout diagnosticsTile;
    private RelativeLayout whoisTile;
    private RelativeLayout speedTestTile;
    private RelativeLayout signalTrackerTile;
    private RelativeLayout advancedSettingsTile;
    private RelativeLayout routerSettingsTile;
    private RelativeLayout diagnosticsTile2;
    private RelativeLayout whoisTile2;
    private RelativeLayout speedTestTile2;
    private RelativeLayout signalTrackerTile2;
    private RelativeLayout advancedSettingsTile2;
    private RelativeLayout routerSettingsTile3;
    private RelativeLayout proTile;
    private TextView proBadgeText;
    /**
     * The shimmer layer that applyProBadgeBackground puts over the badge background; it stays null
     * if the badge view is absent.
     */
    private ProActivity.ShimmerDrawable proBadgeDrawable;
    private RelativeLayout articleContainer;
    private RelativeLayout articleEmptyView;
    private RelativeLayout articleLoadingView;
    private RecyclerView articleList;
    private ArticleAdapter articleAdapter;
    private LinearLayout userGuideRow;
    /**
     * The shimmer loop runs on this handler, apart from delayHandler, so clearing delayHandler in
     * onResume does not cancel the shimmer.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every 6 s until stopBadgeShimmer removes it. The shimmer starts only while the
     * badge is actually on screen, so ticks while it is hidden change nothing.
     */
    private final Runnable badgeShimmerTask = new Runnable() {
        @Override
        public void run() {
            if (proBadgeDrawable != null
                    && proBadgeText != null && proBadgeText.isShown()) {
                proBadgeDrawable.startShimmer();
            }
            // The task reposts itself even while the badge is hidden; only stopBadgeShimmer ends
            // the loop.
            uiHandler.postDelayed(this, 6000);
        }
    };
    /**
     * Stops "router_card_shown" and "router_model_detected" from being logged again each time the
     * card is refreshed.
     */
    private boolean routerCardShown = false;
    /**
     * Becomes true once the resolver returns a URL; the click event reports it as photo type
     * "real" or "illustration".
     */
    private boolean routerPhotoIsReal = false;
    private boolean routerPhotoLogged = false;
    private final Handler delayHandler = new Handler(Looper.getMainLooper());

    public RouterDashboardFragment() {
        // Required empty public constructor
    }

    /**
     * Returns "" for a missing service, missing info, an empty name, the "<unknown ssid>"
     * placeholder or any exception. Surrounding quotes are removed, so "\"HomeNet\"" gives
     * HomeNet.
     */
    private String getConnectedSsid() {
        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return "";
            WifiInfo info = wm.getConnectionInfo();
            if (info == null || info.getSSID() == null) return "";
            String ssid = info.getSSID().replace("\"", "").trim();
            if (ssid.isEmpty() || ssid.equalsIgnoreCase("<unknown ssid>")) return "";
            return ssid;
        } catch (Exception ignored) {
            return "";
        }
    }

    private void loadRouterPhoto(DeviceIdentity device) {
        if (routerPhoto == null) return;
        // The placeholder is set before the resolver runs, so a photo from an earlier lookup is
        // not left showing while the new result is pending.
        routerPhoto.setImageResource(R.drawable.av_ic_wifi);
        RouterPhotoResolver.resolvePhoto(getContext(),
                device.vendor, device.name, device.toKey(),
                photoUrl -> {
                    if (photoUrl == null) return;
                    // The callback may arrive after the fragment has been detached; the load is
                    // then skipped.
                    if (routerPhoto == null || !isAdded()) return;
                    routerPhotoIsReal = true;
                    if (!routerPhotoLogged) {
                        routerPhotoLogged = true;
                        logRouterEvent("router_card_real_photo", device);
                    }
                    Glide.with(this)
                            .load(photoUrl)
                            .placeholder(R.drawable.av_ic_wifi)
                            .error(R.drawable.av_ic_wifi)
                            .into(routerPhoto);
                });
    }

    private void logRouterEvent(String event, DeviceIdentity device) {
        logRouterEventWithType(event, device, null);
    }

    /**
     * Brand and model are added only when a device is given, and photo_type only when non-null.
     * Any failure, such as a null context, is swallowed so analytics never breaks the screen.
     */
    private void logRouterEventWithType(String event, DeviceIdentity device, String photoType) {
        try {
            Bundle b = new Bundle();
            if (device != null) {
                b.putString("brand", device.vendor);
                b.putString("model", device.name);
            }
            if (photoType != null) b.putString("photo_type", photoType);
            FirebaseAnalytics.getInstance(getContext().getApplicationContext())
                    .logEvent(event, b);
        } catch (Exception ignored) {}
    }

    private void logWidgetEvent(String event) {
        try {
            if (getContext() == null) return;
            FirebaseAnalytics.getInstance(getContext().getApplicationContext())
                    .logEvent(event, new Bundle());
        } catch (Exception ignored) {}
    }

    /**
     * Target of the delayed refreshes; the widget card is not included, so it updates only in
     * onViewCreated and onResume.
     */
    private void refreshCards() {
        updateRouterCard();
        setupArticleGrid();
    }

    private void updateRouterCard() {
        if (routerCard == null || !isAdded()) return;
        // The card is hidden unless both remote flags are on and a device identity is found.
        if (!MainActivity.aiEnabled || !MainActivity.routerArticleEnabled) {
            routerCard.setVisibility(View.GONE);
            return;
        }
        DeviceIdentity device = DeviceIdentity.lookup(getContext());
        if (device == null) {
            routerCard.setVisibility(View.GONE);
            return;
        }
        final String displayName = device.displayName();
        routerModelText.setText(getString(R.string.av_router_card_identified, displayName));
        routerDetailText.setText(getString(R.string.av_router_card_subtitle));
        loadRouterPhoto(device);
        routerCard.setVisibility(View.VISIBLE);
        if (!routerCardShown) {
            routerCardShown = true;
            logRouterEvent("router_card_shown", device);
            logRouterEvent("router_model_detected", device);
        }
        // The listener is replaced on every update, so a click uses the latest looked-up device.
        // The photo type is read at click time, after any photo has loaded.
        routerCard.setOnClickListener(v -> {
            if (!CallThrottle.allowCall()) return;
            logRouterEventWithType("router_card_clicked", device,
                    routerPhotoIsReal ? "real" : "illustration");
            AiArticleSheet sheet = AiArticleSheet.newInstance(
                    device.vendor, device.name, displayName,
                    device.mac, device.toKey(), getConnectedSsid());
            sheet.show(getActivity().getSupportFragmentManager(), "routerArticle");
        });
    }

    /**
     * Keeps the badge's own background as the bottom layer, or a transparent ColorDrawable when
     * there is none, so the LayerDrawable always has two layers with the shimmer on top.
     */
    private void applyProBadgeBackground() {
        if (getView() == null) return;
        proBadgeText = getView().findViewById(R.id.proBadgeText);
        if (proBadgeText == null) return;

        // Sizes are given in dp and scaled to pixels: at density 3 they become 6 px and 60 px.
        float d = getResources().getDisplayMetrics().density;
        ProActivity.ShimmerDrawable shimmer =
                new ProActivity.ShimmerDrawable(2f * d, 20f * d);

        Drawable existing = proBadgeText.getBackground();
        if (existing == null) existing = new ColorDrawable(0);
        LayerDrawable layer =
                new LayerDrawable(
                        new Drawable[]{existing, shimmer});
        proBadgeText.setBackground(layer);
        proBadgeDrawable = shimmer;
    }

    /**
     * Shown only when the remote flag is on and no widget is installed. If hasWidgets throws, it
     * counts as no widgets, so the card is still shown.
     */
    private void updateWidgetCard() {
        if (widgetCard == null) return;
        if (!MainActivity.showWidgetCard) {
            widgetCard.setVisibility(View.GONE);
            return;
        }
        boolean hasWidgets = false;
        try {
            hasWidgets = WifiStatusWidget.hasWidgets(getContext());
        } catch (Exception ignored) {}
        if (hasWidgets) {
            widgetCard.setVisibility(View.GONE);
            return;
        }
        widgetCard.setVisibility(View.VISIBLE);
        if (!widgetCardShown) {
            widgetCardShown = true;
            logWidgetEvent("widget_card_shown");
        }
        widgetCard.setOnClickListener(v -> {
            if (!CallThrottle.allowCall()) return;
            logWidgetEvent("widget_card_clicked");
            WifiStatusWidget.requestPinWidget(v.getContext());
        });
    }

    /**
     * There is no shimmer when billing is available. Any pending task is removed first so repeated
     * resumes never run two loops; the first tick comes after 1.2 s and later ticks every 6 s.
     */
    private void scheduleBadgeShimmer() {
        if (proBadgeDrawable == null) return;
        if (MainActivity.billingHelper != null
                && MainActivity.billingHelper.isBillingAvailable()) return;
        uiHandler.removeCallbacks(badgeShimmerTask);
        uiHandler.postDelayed(badgeShimmerTask, 1200);
    }

    private void stopBadgeShimmer() {
        uiHandler.removeCallbacks(badgeShimmerTask);
        if (proBadgeDrawable != null) proBadgeDrawable.stopShimmer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops all three pending refreshes so none runs while the fragment is paused.
        delayHandler.removeCallbacksAndMessages(null);
        stopBadgeShimmer();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateWidgetCard();
        updateRouterCard();
        setupArticleGrid();
        // Clearing first keeps rapid resumes from stacking refreshes. The posts at 1.5 s, 4 s and
        // 9 s run refreshCards again, so the router card and article grid pick up data that
        // changes shortly after resume.
        delayHandler.removeCallbacksAndMessages(null);
        // Refresh the cards a few more times shortly after resuming
        delayHandler.postDelayed(this::refreshCards, 1500);
        delayHandler.postDelayed(this::refreshCards, 4000);
        delayHandler.postDelayed(this::refreshCards, 9000);
        scheduleBadgeShimmer();
        WhoisPrewarm.prewarm(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Lookups run on the root returned by onCreateView, and findViewById also searches inside
        // the width-limiting wrapper.
        diagnosticsTile = getView().findViewById(R.id.diagnostics_tile);
        whoisTile = getView().findViewById(R.id.whois_tile);
        speedTestTile = getView().findViewById(R.id.speed_test_tile);
        signalTrackerTile = getView().findViewById(R.id.signal_tracker_tile);
        advancedSettingsTile = getView().findViewById(R.id.advanced_settings_tile);
        routerSettingsTile = getView().findViewById(R.id.router_settings_tile);
        diagnosticsTile2 = getView().findViewById(R.id.diagnostics_tile_2);
        whoisTile2 = getView().findViewById(R.id.router_settings_tile_2);
        speedTestTile2 = getView().findViewById(R.id.speed_test_tile_2);
        signalTrackerTile2 = getView().findViewById(R.id.signal_tracker_tile_2);
        advancedSettingsTile2 = getView().findViewById(R.id.advanced_settings_tile_2);
        routerSettingsTile3 = getView().findViewById(R.id.router_settings_tile_3);
        proTile = getView().findViewById(R.id.proTile);
        articleList = getView().findViewById(R.id.articleList);
        articleContainer = getView().findViewById(R.id.articleContainer);
        articleLoadingView = getView().findViewById(R.id.loading_view);
        articleEmptyView = getView().findViewById(R.id.empty_view);
        userGuideRow = getView().findViewById(R.id.userGuideRow);
        widgetCard = getView().findViewById(R.id.widgetActivationCard);
        updateWidgetCard();

        // The router card's text views must be bound before updateRouterCard, because it writes
        // their text.
        routerCard = getView().findViewById(R.id.routerCard);
        routerPhoto = getView().findViewById(R.id.routerPhoto);
        routerModelText = getView().findViewById(R.id.routerModelText);
        routerDetailText = getView().findViewById(R.id.routerDetailText);
        updateRouterCard();

        setupArticleGrid();


        // This hides the tile only at creation; the click handler checks billing again at click
        // time.
        if (MainActivity.billingHelper.isBillingAvailable()) {
            proTile.setVisibility(View.GONE);
        }

        applyProBadgeBackground();

        // ─── Pro Button ───────────────────────────────────────────
        proTile.setOnClickListener(v -> {
            if (!CallThrottle.allowCall()) return;
            // Path choice: the quick-buy sheet when that flag is on; otherwise the free trial when
            // it is available and not suppressed; otherwise record a "gate_hit" score event and
            // try the sale screen, falling back to ProActivity with source "dash_card".
            if (!MainActivity.billingHelper.isBillingAvailable()) {
                if (MainActivity.quickBuySheet) {
                    QuickBuyDialog.openWithSource(getActivity(), null, "dash_card");
                } else if (MainActivity.freeTrialAvailable && !MainActivity.neverShowFreeTrial) {
                    Intent proFreeTrial = new Intent(getActivity(), FreeTrialActivity.class);
                    startActivity(proFreeTrial);
                } else {
                    SmartSale.recordScoreEvent(getActivity(), "gate_hit");
                    if (!SmartSale.tryLaunchSaleScreen(getActivity())) {
                        Intent pro = new Intent(getActivity(), ProActivity.class);
                        pro.putExtra("pro_source", "dash_card");
                        startActivity(pro);
                    }
                }
            } else {
                // If billing has become available since the view was created, the click only hides
                // the tile.
                proTile.setVisibility(View.GONE);
            }

        });

        // ─── Feature Buttons ───────────────────────────────────────────
        diagnosticsTile.setOnClickListener(v -> {
            if (!CallThrottle.allowCall()) return;
            Intent wiFiDiagnosticsTool = new Intent(getActivity(), WiFiDiagnosticsTool.class);
            startActivity(wiFiDiagnosticsTool);
        });
        whoisTile.setOnClickListener(v -> {
            if (!CallThrottle.allowCall()) return;
            Intent whoisActivity = new Intent(getActivity(), WhoisActivity.class);
            startActivity(whoisActivity);
        });
        speedTestTile.setOnClickListener(v -> {
            if (!CallThrottle.allowCall()) return;
            Intent speedTestActivity = new Intent(getActivity(), SpeedTestActivity.class);
            startActivity(speedTestActivity);
        });
        signalTrackerTile.setOnClickListener(v -> {
            if (!CallThrottle.allowCall()) return;
            Intent signalTracker = new Intent(getActivity(), SignalTracker.class);
            startActivity(signalTracker);
        });
        advancedSettingsTile.setOnClickListener(v -> {
            if (!CallThrottle.allowCall()) return;
            Intent advancedSettings = new Intent(getActivity(), AdvancedSettings.class);
            startActivity(advancedSettings);
        });
        routerSettingsTile.setOnClickListener(v -> {
            if (!CallThrottle.allowCall()) return;
            Intent routerSettingsActivity = new Intent(getActivity(), RouterSettingsActivity.class);
            startActivity(routerSettingsActivity);
        });

        // This second set of tiles opens the same activities as the first set, each behind the
        // same throttle check.
        diagnosticsTile2.setOnClickListener(v -> {
            if (!CallThrottle.allowCall()) return;
            Intent wiFiDiagnosticsTool = new Intent(getActivity(), WiFiDiagnosticsTool.class);
            startActivity(wiFiDiagnosticsTool);
        });
        whoisTile2.setOnClickListener(v -> {
            if (!CallThrottle.allowCall()) return;
            Intent whoisActivity = new Intent(getActivity(), WhoisActivity.class);
            startActivity(whoisActivity);
        });
        speedTestTile2.setOnClickListener(v -> {
            if (!CallThrottle.allowCall()) return;
            Intent speedTestActivity = new Intent(getActivity(), SpeedTestActivity.class);
            startActivity(speedTestActivity);
        });
        signalTrackerTile2.setOnClickListener(v -> {
            if (!CallThrottle.allowCall()) return;
            Intent signalTracker = new Intent(getActivity(), SignalTracker.class);
            startActivity(signalTracker);
        });
        advancedSettingsTile2.setOnClickListener(v -> {
            if (!CallThrottle.allowCall()) return;
            Intent advancedSettings = new Intent(getActivity(), AdvancedSettings.class);
            startActivity(advancedSettings);
        });
        routerSettingsTile3.setOnClickListener(v -> {
            if (!CallThrottle.allowCall()) return;
            Intent routerSettingsActivity = new Intent(getActivity(), RouterSettingsActivity.class);
            startActivity(routerSettingsActivity);
        });
    }

    /**
     * Each call shows the loading view until the reviews have loaded, and the empty view only once they have loaded
     * with no article. With a null or empty list the
     * article list is hidden; otherwise the container and list are shown and the adapter redrawn.
     */
    void updateArticleList() {
        // Does nothing until onViewCreated has bound the list.
        if (articleList != null) {
            // The spinner shows only until the articles have loaded.
            if (articleLoadingView != null) articleLoadingView.setVisibility(MainActivity.articlesFetched ? View.GONE : View.VISIBLE);
            if (articleEmptyView != null) articleEmptyView.setVisibility(MainActivity.articlesFetched && (MainActivity.reviewList == null || MainActivity.reviewList.isEmpty()) ? View.VISIBLE : View.GONE);
            if (MainActivity.reviewList == null || MainActivity.reviewList.size() <= 0) {
                articleList.setVisibility(View.GONE);
            } else {
                // Once articles exist, the pro tile is hidden unless showGoPremiumTile is set.
                if (!MainActivity.showGoPremiumTile && proTile != null) proTile.setVisibility(View.GONE);
                articleContainer.setVisibility(View.VISIBLE);
                articleList.setVisibility(View.VISIBLE);
                if (articleAdapter != null) articleAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onArticleClick(int position) {
        // The position is used as an index into MainActivity.reviewList, so the adapter's order must match
        // that list.
        String url = MainActivity.reviewList.get(position).getUrl();
        String title = MainActivity.reviewList.get(position).getTitle();
        String imageUrl = MainActivity.reviewList.get(position).getImage();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        bundle.putString("image", imageUrl);
        ArticleBottomSheet articleBottomSheet = ArticleBottomSheet.newInstance();
        articleBottomSheet.setArguments(bundle);
        // The position string is the fragment tag, so sheets opened from different articles get
        // different tags.
        articleBottomSheet.show(getActivity().getSupportFragmentManager(),String.valueOf(position));
    }

    void setupArticleGrid() {
        // Returns early until the fragment is attached, the list is bound and articles are enabled
        // remotely.
        if (!isAdded() || articleList == null || !MainActivity.articlesEnabled) return;
        if (articleAdapter == null) {
            // The shuffle runs once, when the adapter is first built, and reorders
            // MainActivity.reviewList in place. onArticleClick reads by position from that same
            // list afterwards.
            Collections.shuffle(MainActivity.reviewList);
            articleAdapter = new ArticleAdapter(getActivity(), MainActivity.reviewList);
            articleAdapter.setClickListener(this);
            articleList.setAdapter(articleAdapter);
            // The column count comes from an integer resource, so it can differ between
            // configurations.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.article_columns));
            articleList.setLayoutManager(gridLayoutManager);

            if (userGuideRow != null) {
                // The user-guide sheet gets only a url argument, with no title or image, and
                // always uses tag "1".
                userGuideRow.setOnClickListener(view -> {
                    String url = "https://guide.example/user-guide.html";
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    ArticleBottomSheet articleBottomSheet = ArticleBottomSheet.newInstance();
                    articleBottomSheet.setArguments(bundle);
                    articleBottomSheet.show(getActivity().getSupportFragmentManager(), "1");
                });
            }

        }
        // Runs on every call, also when the adapter already exists, so loading, empty and list
        // visibility stay current.
        updateArticleList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_router_dashboard, container, false);
        // Wraps the inflated layout in a width-limited container with an opaque dark gray
        // background.
        return ViewLayoutUtils.wrapMaxWidth(v, 0xFF202020);
    }
}
