/*
 * Shows a generated router-optimization article in a full-height bottom sheet, with ads and an
 * upsell for non-Pro users. onViewCreated reads the arguments and binds the views. It then shows
 * the article cached for the model key and locale, or calls generateArticle to fetch one on a
 * background thread and post the result back to the main thread. showArticle splits the text at an
 * ad marker, and buildArticleText turns each part into styled markdown: upsell blocks become a
 * tappable gradient pill, headings get numbered circles through the shared spanCounter, and signal
 * values are colored. The reward button shows an interstitial, then closes the sheet.
 */
package abdelrahman.wifianalyzerpro;

import abdelrahman.wifianalyzerpro.notification.MyApplication;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineBackgroundSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.noties.markwon.Markwon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AiArticleSheet extends BottomSheetDialogFragment {

    /**
     * Diameter in dp of each heading's number circle; MarkdownStyleConfig multiplies it by display
     * density, so 22 dp at density 2.0 gives 44 px.
     */
    static final int CIRCLE_SIZE_DP = 22;
    /**
     * Space in dp between the circle and the heading text, added to the leading margin together
     * with the circle diameter.
     */
    static final int CIRCLE_TEXT_GAP_DP = 10;

    /**
     * Leading margin that draws a numbered circle beside a paragraph's first line.
     */
    static final class NumberedMarginSpan implements LeadingMarginSpan {
        private final int number;
        private final int circleSize;
        private final int gap;
        private final Paint circlePaint;
        private final Paint numberPaint;

        NumberedMarginSpan(int number, int circleSize, int gap) {
            this.number = number;
            this.circleSize = circleSize;
            this.gap = gap;

            circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setColor(0xFFFFC81B);

            numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            numberPaint.setColor(0xFF1B1D22); // near-black text
            numberPaint.setTextAlign(Paint.Align.CENTER);
            numberPaint.setFakeBoldText(true);
            // Digits are 60% of the circle's size so they fit inside it; a 44 px circle gets 26.4
            // px digits.
            numberPaint.setTextSize(circleSize * 0.6f);
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // Every line of the paragraph is indented by circle plus gap, not just the first, so
            // wrapped lines line up with the first line's text; at density 2 this is 44 + 20 = 64
            // px.
            return circleSize + gap;
        }

        @Override
        public void drawLeadingMargin(Canvas canvas, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
            if (!first) {
                return; // only draw the circle once, on the paragraph's first line
            }
            float radius = circleSize / 2f;
            // dir is -1 for right-to-left paragraphs, so the centre sits radius pixels inward from
            // x on whichever side the margin is.
            float cx = x + dir * radius;
            // Centres the circle on the midpoint between the text's ascent and descent, which are
            // measured from the baseline.
            float cy = baseline + (p.getFontMetrics().ascent + p.getFontMetrics().descent) / 2f;
            canvas.drawCircle(cx, cy, radius, circlePaint);

            Paint.FontMetrics fm = numberPaint.getFontMetrics();
            // Shifts the number's baseline by half its own ascent plus descent so the digits sit
            // vertically centred in the circle.
            float ty = cy - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(String.valueOf(number), cx, ty, numberPaint);
        }
    }

    /**
     * Paints a horizontal gradient behind every line the span covers,
     * extended vertically by a padding. The paint's shader, color and style
     * are restored afterwards.
     */
    static final class GradientLineSpan implements LineBackgroundSpan {
        private final int[] colors;
        private final float[] positions;
        private final int verticalPadding;
        /**
         * One rectangle is reused for every line this span draws.
         */
        private final RectF rect = new RectF();

        GradientLineSpan(int[] colors, float[] positions, int verticalPadding) {
            this.colors = colors;
            this.positions = positions;
            this.verticalPadding = verticalPadding;
        }

        @Override
        public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lineNumber) {
            // The paint passed in is also used for the text drawn afterwards, so its state is
            // saved here and put back in finally; a shader left set would paint the heading text
            // with the gradient.
            int oldColor = paint.getColor();
            Shader oldShader = paint.getShader();
            Paint.Style oldStyle = paint.getStyle();
            try {
                // The gradient runs across the line's full width from left to right, and CLAMP
                // holds the end colors past the given positions.
                paint.setShader(new LinearGradient(left, 0f, right, 0f, colors, positions, Shader.TileMode.CLAMP));
                paint.setStyle(Paint.Style.FILL);
                // Grows the band above and below the line by the padding; MarkdownStyleConfig
                // passes 8 dp, which is 16 px on each side at density 2.
                rect.set(left, top - verticalPadding, right, bottom + verticalPadding);
                canvas.drawRect(rect, paint);
            } finally {
                paint.setShader(oldShader);
                paint.setColor(oldColor);
                paint.setStyle(oldStyle);
            }
        }
    }

    /**
     * Splits the article into a first and a second part with the native ad between them;
     * buildArticleText removes it from the displayed text.
     */
    private static final String AD_MARKER = "[[AD]]";

    // Set once the upsell call-to-action was tapped; the rewarded ad is then not shown.
    private boolean upsellClicked = false;

    /**
     * Heading counter shared with MarkdownStyleConfig, whose heading factory increments it;
     * showArticle resets it so each render numbers its headings from 1.
     */
    final AtomicInteger spanCounter = new AtomicInteger(0);

    /**
     * Single-thread executor created in onViewCreated, so article fetches run one after another;
     * onDestroy shuts it down.
     */
    private ExecutorService executor;
    private Markwon markdownRenderer;

    private TextView titleView;
    private TextView subtitleView;
    private TextView firstTextView;
    private TextView secondTextView;
    private FrameLayout adContainer;
    private ImageView brandImageView;
    private ImageView rewardButton;
    private View loadingView;
    private View errorView;
    private View contentView;
    private TextView errorText;
    private View retryButton;

    /**
     * Filled from the arguments in onViewCreated; brand and model go into every analytics event,
     * and label, model and ssid are highlighted in the article.
     */
    private String brand;
    private String model;
    private String label;
    private String bssid;
    private String modelKey;
    private String ssid;

    /**
     * Native ad currently on screen; it is destroyed when a new one replaces it and in onDestroy.
     */
    private NativeAd nativeAd;

    /**
     * Interstitial loaded ahead of time by loadInterstitialAd and used by showInterstitialAd;
     * interstitialShowing blocks a second show while one is on screen.
     */
    private InterstitialAd interstitialAd;
    private boolean interstitialShowing;

    /**
     * Carries background results to the main thread; onDestroy clears its queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * All six values travel in the arguments bundle and are read back in onViewCreated. Any of them may be
     * null.
     */
    public static AiArticleSheet newInstance(String brand, String model, String label,
                                             String bssid, String modelKey, String ssid) {
        AiArticleSheet sheet = new AiArticleSheet();
        Bundle args = new Bundle();
        args.putString("brand", brand);
        args.putString("model", model);
        args.putString("label", label);
        args.putString("bssid", bssid);
        args.putString("modelKey", modelKey);
        args.putString("ssid", ssid);
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // The layout must contain every id that onViewCreated looks up, because most of those
        // views are used later without null checks.
        return inflater.inflate(R.layout.dialog_ai_article, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            brand = args.getString("brand");
            model = args.getString("model");
            label = args.getString("label");
            bssid = args.getString("bssid");
            modelKey = args.getString("modelKey");
            ssid = args.getString("ssid");
        }
        // Falls back to the model, then to an empty string, so the title format always gets a
        // non-null label.
        if (TextUtils.isEmpty(label)) {
            label = TextUtils.isEmpty(model) ? "" : model;
        }

        titleView = view.findViewById(R.id.ai_article_title);
        subtitleView = view.findViewById(R.id.ai_article_subtitle);
        firstTextView = view.findViewById(R.id.ai_article_first_text);
        secondTextView = view.findViewById(R.id.ai_article_second_text);
        adContainer = view.findViewById(R.id.ai_article_ad_container);
        brandImageView = view.findViewById(R.id.ai_article_image);
        rewardButton = view.findViewById(R.id.home_ai_reward_button);
        loadingView = view.findViewById(R.id.ai_article_loading);
        errorView = view.findViewById(R.id.ai_article_error);
        errorText = view.findViewById(R.id.ai_article_error_text);
        contentView = view.findViewById(R.id.ai_article_content);
        retryButton = view.findViewById(R.id.ai_article_retry_button);

        // The executor and the renderer must exist before loadCachedArticle runs, because
        // showArticle and generateArticle use them straight away.
        executor = Executors.newSingleThreadExecutor();
        markdownRenderer = createMarkdownRenderer();

        titleView.setText(getString(R.string.ai_article_title_fmt, label));

        loadBrandImage();

        rewardButton.setOnClickListener(v -> showInterstitialAd());
        retryButton.setOnClickListener(v -> generateArticle());

        // Starts loading the interstitial early so it may be ready by the time the reward button
        // is tapped.
        loadInterstitialAd();

        loadCachedArticle();
    }

    private void loadBrandImage() {
        if (brandImageView == null) {
            return;
        }
        // The bundled router image shows at once and stays in place when no photo URL resolves.
        brandImageView.setImageResource(R.drawable.image_of_router_removebg);
        RouterPhotoResolver.resolvePhoto(getContext(), brand, model, modelKey, photoUrl -> {
            // The callback can arrive after the sheet is torn down, or, for a cached photo, while
            // its view is being created. Only a non-null URL with a bound view replaces the
            // placeholder set above.
            if (photoUrl != null && brandImageView != null && getView() != null) {
                com.bumptech.glide.Glide.with(AiArticleSheet.this)
                        .load(photoUrl)
                        .placeholder(R.drawable.image_of_router_removebg)
                        .error(R.drawable.image_of_router_removebg)
                        .into(brandImageView);
            }
        });
    }

    private void loadCachedArticle() {
        // The cache key is the model key plus the current locale tag, so a change of app language
        // misses the cache and a new article is generated.
        String cached = ArticleCache.get(getContext(), modelKey, getLanguageTag());
        if (!TextUtils.isEmpty(cached)) {
            showArticle(cached);
            return;
        }
        generateArticle();
    }

    private void generateArticle() {
        // The loading state comes first, on retry as well, so the error and content views stay
        // hidden until a result arrives.
        showLoading();

        // With AI turned off app-wide, the generic error is shown and no request is made.
        if (!MainActivity.aiEnabled) {
            showError(getString(R.string.ai_article_error));
            return;
        }

        // The prompt comes from the running MainActivity; a missing activity or any exception
        // leaves the payload null, which ends in the error view.
        MainActivity mainActivity = MainActivity.instance;
        String healthPayload = null;
        if (mainActivity != null) {
            try {
                healthPayload = mainActivity.buildOptimizationPrompt(label);
            } catch (Exception ignored) {
            }
        }
        if (healthPayload == null) {
            showError(getString(R.string.ai_article_error));
            return;
        }

        final String payload = healthPayload;
        // Values that need the fragment's context are read here on the main thread, before the
        // task runs on the executor.
        String packageName = getContext() != null ? getContext().getPackageName() : null;
        String appSignature = AiAnalysisActivity.getAppSignature(getContext());
        String localePrefix = getLanguageTag();
        String errorMessage = getString(R.string.ai_article_error);

        executor.execute(() -> {
            String article = null;
            String error = null;
            try {
                // Runs on the executor's thread, off the main thread.
                article = AiAnalysisActivity.fetchArticle(payload, packageName, appSignature);
            } catch (Exception e) {
                // An exception's message is shown to the user as it is; only an exception without
                // a message gets the generic text.
                if (e.getMessage() != null) {
                    error = e.getMessage();
                } else {
                    error = errorMessage;
                }
            }

            String finalArticle = article;
            String finalError = error;
            // Results go back to the main thread, and onDestroy removes any pending posts. A paused
            // sheet still shows the result. Only a successful article is cached.
            mainHandler.post(() -> {
                // A null view means the sheet's view is gone by the time the result is posted, so
                // nothing is cached or shown.
                if (getView() == null) return;
                if (finalArticle != null) {
                    ArticleCache.put(getContext(), modelKey, localePrefix, finalArticle);
                    logAnalyticsEvent("router_article_generated");
                    showArticle(finalArticle);
                } else {
                    showError(finalError);
                }
            });
        });
    }

    private void showArticle(String article) {
        // Reset before any markdown is parsed so the first heading is numbered 1; both parts share
        // the counter, so headings in the second part continue the numbering.
        spanCounter.set(0);

        String raw = article == null ? "" : article;

        boolean proUser = isProUser();

        String contentPart;
        String legacyPrivacyPart = "";
        int adIndex = raw.indexOf(AD_MARKER);
        
        // An ad marker inside an upsell block does not split the article.
        int upStart = raw.indexOf("<<UPSELL>>");
        int upEnd = raw.indexOf("<</UPSELL>>");
        // When there is no ad marker, adIndex is -1, upStart < -1 cannot hold, and this is false;
        // only the first occurrence of each marker is checked.
        boolean adIsInsideUpsell = (upStart >= 0 && upEnd >= 0 && upStart < adIndex && adIndex < upEnd);

        // Pro users never get a split or a native ad, and for them the marker is simply removed in
        // buildArticleText.
        boolean hasLegacyAd = adIndex >= 0 && !adIsInsideUpsell && !proUser;

        if (hasLegacyAd) {
            // "Intro[[AD]]Tips" gives "Intro" and "[[AD]]Tips"; the second part keeps the marker,
            // which buildArticleText removes.
            contentPart = raw.substring(0, adIndex);
            legacyPrivacyPart = raw.substring(adIndex);
        } else {
            contentPart = raw;
        }

        markdownRenderer.setParsedMarkdown(firstTextView, buildArticleText(contentPart));
        // LinkMovementMethod routes taps to ClickableSpans, including the upsell pill.
        firstTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The second view is shown only if text other than markers follows the split; "[[AD]]  "
        // leaves it hidden while the ad still loads.
        boolean hasMultipleSections = hasLegacyAd && !legacyPrivacyPart.replace(AD_MARKER, "").trim().isEmpty();

        if (hasMultipleSections) {
            markdownRenderer.setParsedMarkdown(secondTextView, buildArticleText(legacyPrivacyPart));
            secondTextView.setMovementMethod(LinkMovementMethod.getInstance());
            secondTextView.setVisibility(View.VISIBLE);
        } else {
            secondTextView.setVisibility(View.GONE);
        }

        showContent();

        if (contentView != null) {
            // Posted so it runs after the new text is laid out, returning the content to the top.
            contentView.post(() -> contentView.scrollTo(0, 0));
        }

        // The native ad loads only when the article was split at a marker.
        if (hasLegacyAd) {
            loadNativeAd();
        } else {
            adContainer.setVisibility(View.GONE);
        }

        logAnalyticsEvent("router_article_view");
    }

    private SpannableStringBuilder buildArticleText(String partText) {
        String cleaned = partText == null ? "" : partText;

        cleaned = cleaned.replace(AD_MARKER, "");

        // Chart placeholders are removed, and nothing is drawn in their place here.
        cleaned = cleaned.replace("[[CHART:health]]", "");

        boolean proUser = isProUser();

        // Pro users see the upsell body without its tags or CTA; other users get the CTA wrapped
        // in sentinel characters, which styleSpecialBlocks finds again after parsing.
        String markdownInput = proUser
                ? stripUpsellMarkup(cleaned)
                : replaceUpsellMarkers(cleaned);

        String trimmed = markdownInput.trim();
        Spanned result = markdownRenderer.toMarkdown(trimmed);

        SpannableStringBuilder builder = new SpannableStringBuilder(result);

        // Sentinels exist only when replaceUpsellMarkers ran, so pill styling is skipped for Pro
        // users.
        if (!proUser) {
            styleSpecialBlocks(builder);
        }


        // Highlights run last, after the heading spans exist, so they can keep clear of the
        // heading ranges.
        applyHighlights(builder);

        return builder;
    }

    private void styleSpecialBlocks(SpannableStringBuilder builder) {
        // Pill sizes scale with density; at 2.0 this gives 28 px horizontal padding, 12 px
        // vertical padding and a 32 px corner radius.
        float density = getResources().getDisplayMetrics().density;
        int padH = (int) (14 * density);
        int padV = (int) (6 * density);
        int radius = (int) (16 * density);
        int[] gradient = new int[]{0xFF4567D9, 0xFF2BB6E0};


        while (true) {
            // The text is read again on each pass because every pass deletes two characters, which
            // shifts all later indices.
            String currentStr = builder.toString();
            int start = currentStr.indexOf((char) UPSELL_START);
            if (start < 0) {
                break;
            }
            int endMarker = currentStr.indexOf((char) UPSELL_END, start + 1);
            // A start sentinel with no end is deleted and the loop stops, so no stray character is
            // left at that point.
            if (endMarker < 0) {
                builder.delete(start, start + 1);
                break;
            }

            String lineText = currentStr.substring(start + 1, endMarker);

            // The end sentinel is deleted first so the start index stays valid; after both
            // deletions the CTA covers start to start + length, so a 7-character CTA at 40 covers
            // 40 to 47.
            builder.delete(endMarker, endMarker + 1);
            builder.delete(start, start + 1);

            int end = start + lineText.length();

            // Three spans cover the same range: the gradient pill drawing, bold weight and the tap
            // handler.
            builder.setSpan(new GradientPillSpan(gradient, 0xFFFFFFFF, padH, padV, radius), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new UpsellClickSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Tapping the upsell call-to-action keeps the rewarded ad from showing
     * and opens the sale screen, or the Pro screen when that is not launched.
     */
    private final class UpsellClickSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            try {
                // Set first, so a later tap on the reward button closes the sheet without the
                // interstitial even if opening a screen fails.
                upsellClicked = true;
                if (getContext() != null) {
                    AiUpsellAttribution.markTapped(getContext());
                    SmartSale.recordScoreEvent(getContext(), "ai_cap");
                }
                if (getActivity() != null && !SmartSale.tryLaunchSaleScreen(getActivity())) {
                    startActivity(new Intent(getActivity(), ProActivity.class));
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Replaces the default link look so the text stays white and has no underline on the
            // pill.
            ds.setColor(0xFFFFFFFF);

            ds.setUnderlineText(false);
        }
    }

    /**
     * A {@link ReplacementSpan} that draws its text on a rounded pill with a
     * horizontal gradient background.
     */
    private static final class GradientPillSpan extends ReplacementSpan {
        private final int[] colors;
        private final int textColor;
        private final int horizontalPadding;
        private final int verticalPadding;
        private final float cornerRadius;

        GradientPillSpan(int[] colors, int textColor, int horizontalPadding, int verticalPadding, float cornerRadius) {
            this.colors = colors;
            this.textColor = textColor;
            this.horizontalPadding = horizontalPadding;
            this.verticalPadding = verticalPadding;
            this.cornerRadius = cornerRadius;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Widening the font metrics by the vertical padding makes the line tall enough to hold
            // the pill.
            if (fm != null) {
                Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
                fm.top = pfm.top - verticalPadding;
                fm.ascent = pfm.ascent - verticalPadding;
                fm.descent = pfm.descent + verticalPadding;
                fm.bottom = pfm.bottom + verticalPadding;
            }
            // The width is the text plus padding on both sides; 100 px of text with 28 px padding
            // returns 156.
            return (int) (paint.measureText(text, start, end) + horizontalPadding * 2);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            float width = paint.measureText(text, start, end) + horizontalPadding * 2;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // The pill runs from ascent to descent around baseline y, padded by the same amount
            // that getSize reserved.
            float pillTop = y + fm.ascent - verticalPadding;
            float pillBottom = y + fm.descent + verticalPadding;

            // The same paint draws the surrounding text, so its state is saved here and restored
            // in finally even if drawing throws.
            int prevColor = paint.getColor();
            Shader prevShader = paint.getShader();
            Paint.Style prevStyle = paint.getStyle();
            boolean prevUnderline = paint.isUnderlineText();
            try {
                paint.setShader(new LinearGradient(x, 0f, x + width, 0f, colors, null, Shader.TileMode.CLAMP));
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                paint.setUnderlineText(false);
                canvas.drawRoundRect(x, pillTop, x + width, pillBottom, cornerRadius, cornerRadius, paint);

                // The shader is cleared so the label draws in solid textColor and not in the
                // gradient.
                paint.setShader(null);
                paint.setColor(textColor);
                canvas.drawText(text, start, end, x + horizontalPadding, y, paint);
            } finally {
                paint.setColor(prevColor);
                paint.setShader(prevShader);
                paint.setStyle(prevStyle);
                paint.setUnderlineText(prevUnderline);
            }
        }
    }

    /**
     * Single-character sentinels around a CTA; replaceUpsellMarkers inserts them and
     * styleSpecialBlocks removes them.
     */
    private static final int UPSELL_START = 0xE000;
    private static final int UPSELL_END = 0xE001;

    /**
     * A reluctant match with DOTALL, so each block ends at the nearest closing tag and may span
     * several lines.
     */
    private static final Pattern UPSELL_PATTERN = Pattern.compile("<<UPSELL>>(.*?)<</UPSELL>>", Pattern.DOTALL);

    private String replaceUpsellMarkers(String raw) {
        if (raw == null) return "";
        // Text without an opening tag is returned unchanged, with no regex work.
        if (raw.indexOf("<<UPSELL>>") < 0) return raw;

        Matcher m = UPSELL_PATTERN.matcher(raw);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String body = m.group(1);
            String cta = "";

            // Everything after the first [[CTA]] is the CTA label, and further [[CTA]] tags inside
            // it are dropped; "Go Pro[[CTA]]Upgrade" gives body "Go Pro" and CTA "Upgrade".
            int ctaIdx = body.indexOf("[[CTA]]");
            if (ctaIdx >= 0) {
                cta = body.substring(ctaIdx + "[[CTA]]".length()).replace("[[CTA]]", "").trim();
                body = body.substring(0, ctaIdx);
            }

            body = body.trim();

            // A CTA of 2 to 80 characters becomes its own paragraph between sentinels; a shorter
            // or longer one is dropped and only the body remains.
            if (cta.length() >= 2 && cta.length() <= 80) {
                body = body + "\n\n" + (char) UPSELL_START + cta + (char) UPSELL_END + "\n\n";
            }

            // quoteReplacement stops $ signs and backslashes in the text from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(body));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String stripUpsellMarkup(String raw) {
        if (raw == null) return "";
        // Removes each [[CTA]] tag with the rest of its line, so "Body [[CTA]]Upgrade\nNext"
        // becomes "Body \nNext"; the upsell tags go and their body stays.
        String out = raw.replaceAll("\\[\\[CTA\\]\\][^\\n]*", "");
        out = out.replace("<<UPSELL>>", "").replace("<</UPSELL>>", "");
        return out;
    }

    private Markwon createMarkdownRenderer() {
        // Passing this lets the plugin share the sheet's spanCounter, which showArticle resets.
        final float density = getResources().getDisplayMetrics().density;
        return Markwon.builder(requireContext())
                .usePlugin(new MarkdownStyleConfig(this, density))
                .build();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(new View(getContext()));
        View sheet = dialog.findViewById(R.id.design_bottom_sheet);
        try {
            // The peek height is 85% of the screen height, 1700 px on a 2000 px display; skipping
            // the collapsed state and disabling dragging keep the sheet expanded. Any exception
            // leaves the default sheet behavior.
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            behavior.setPeekHeight((int) (dm.heightPixels * 0.85));
            behavior.setSkipCollapsed(true);
            behavior.setDraggable(false);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } catch (Exception ignored) {
        }
        return dialog;
    }


    private void loadNativeAd() {
        if (getContext() == null) {
            adContainer.setVisibility(View.GONE);
            return;
        }
        try {
            AdLoader adLoader = new AdLoader.Builder(getContext(), "ca-app-pub-0000000000000000/1111111111")
                    .forNativeAd(nativeAd -> {
                        // An ad that arrives after the sheet has paused is destroyed and not
                        // shown.
                        if (!isResumed()) {
                            nativeAd.destroy();
                            return;
                        }
                        // The previous ad is destroyed before it is replaced, so only one is held
                        // at a time.
                        if (this.nativeAd != null) {
                            this.nativeAd.destroy();
                        }
                        this.nativeAd = nativeAd;
                        if (getContext() != null) {
                            getContext().getApplicationContext();
                        }
                        // Inflated without attaching, then swapped in after any earlier ad view is
                        // removed.
                        NativeAdView adView = (NativeAdView) LayoutInflater.from(getContext())
                                .inflate(R.layout.native_ad_view, adContainer, false);
                        populateNativeAdView(nativeAd, adView);
                        adContainer.removeAllViews();
                        adContainer.addView(adView);
                        adContainer.setVisibility(View.VISIBLE);
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // On a load failure the container stays hidden.
                            adContainer.setVisibility(View.GONE);
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();
            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            adContainer.setVisibility(View.GONE);
        }
    }

    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Asset views are registered first, and setNativeAd is called last, after every asset is
        // filled.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        MediaView mediaView =
                adView.findViewById(R.id.ad_media);
        if (mediaView != null) {
            adView.setMediaView(mediaView);
            if (nativeAd.getMediaContent() != null) {
                mediaView.setMediaContent(nativeAd.getMediaContent());
            }
        }

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A missing body or call-to-action uses INVISIBLE and keeps its layout space; a missing
        // icon uses GONE and frees its space.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    private boolean canShowAds() {
        // All three must hold: ads enabled, the ad SDK initialized, and no Pro purchase.
        return MainActivity.adsEnabled && MainActivity.adsInitialized && !isProUser();
    }

    private boolean isProUser() {
        try {
            // A missing billing helper or any exception counts as a non-Pro user.
            BillingManager proManager = MainActivity.billingHelper;
            return proManager != null && proManager.isPro();
        } catch (Exception e) {
            return false;
        }
    }

    private void loadInterstitialAd() {
        // Skips when ads are not allowed or one is already held, so repeated calls load at most
        // one ad.
        if (!canShowAds() || interstitialAd != null || getContext() == null) {
            return;
        }
        try {
            InterstitialAd.load(getContext(),
                    "ca-app-pub-0000000000000000/2222222222",
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            // An ad that loads after the sheet paused, or after ads stopped being
                            // allowed, is not kept.
                            if (!AiArticleSheet.this.canShowAds() || !AiArticleSheet.this.isResumed()) {
                                return;
                            }
                            interstitialAd = ad;
                            if (AiArticleSheet.this.getContext() != null) {
                                AiArticleSheet.this.getContext().getApplicationContext();
                            }
                        }
                    });
        } catch (Exception e) {
            interstitialAd = null;
        }
    }

    private void showInterstitialAd() {
        // Ignores a second tap while the ad is on screen.
        if (interstitialShowing) {
            return;
        }
        InterstitialAd localAd = interstitialAd;
        MyApplication app = getContext() != null ? (MyApplication) getContext().getApplicationContext() : null;
        // Any unmet condition, including an earlier upsell tap, takes the dismiss() path without an ad.
        if (localAd == null || upsellClicked || !canShowAds() || app == null || !app.canShowAd() || getActivity() == null) {
            dismiss();
            return;
        }

        // Callbacks are attached before showing so that none is missed. The dismiss and failure
        // paths both clear the held ad and the showing flag before dismissAllowingStateLoss.
        localAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                interstitialAd = null;
                interstitialShowing = false;
                AiArticleSheet.this.dismissAllowingStateLoss();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                interstitialAd = null;
                interstitialShowing = false;
                AiArticleSheet.this.dismissAllowingStateLoss();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Stored both statically and on the application object, which canShowAd
                // consults above.
                MainActivity.lastFullScreenAdTime = System.currentTimeMillis();
                app.setLastAdShowTime(MainActivity.lastFullScreenAdTime);
            }
        });

        try {
            // The flag is set before show and cleared if show throws, which then closes the sheet
            // directly.
            interstitialShowing = true;
            localAd.show(getActivity());
        } catch (Exception e) {
            interstitialShowing = false;
            dismiss();
        }
    }

    private void showLoading() {
        // After each of these three methods, exactly one of the loading, error and content views
        // is visible.
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
    }

    private void showError(String message) {
        // An empty message keeps whatever error text the view already holds.
        if (!TextUtils.isEmpty(message)) {
            errorText.setText(message);
        }
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
    }

    private void showContent() {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }



    private void logAnalyticsEvent(String eventName) {
        try {
            if (getContext() != null) {
                Bundle params = new Bundle();
                // brand and model may be null; exceptions are caught, so analytics problems never
                // reach the sheet.
                params.putString("brand", brand);
                params.putString("model", model);
                FirebaseAnalytics.getInstance(getContext().getApplicationContext()).logEvent(eventName, params);
            }
        } catch (Exception ignored) {
        }
    }

    /** BCP-47 tag of the current primary locale, part of the article cache key. */
    private String getLanguageTag() {
        Locale locale;
        // From Android N the first locale in the configuration's list is used; earlier versions
        // have a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        return locale.toLanguageTag();
    }

    private void highlightWord(SpannableStringBuilder builder, String term, int color,
                               List<int[]> protectedRanges) {
        try {
            // The match ignores case because both strings are lowercased with a fixed locale;
            // positions found in the lowercased copy are applied to the builder.
            String full = builder.toString().toLowerCase(Locale.US);
            String needle = term.toLowerCase(Locale.US);
            if (needle.isEmpty()) return;
            int from = 0;
            while (true) {
                int idx = full.indexOf(needle, from);
                if (idx < 0) break;
                int end = idx + needle.length();
                if (!overlapsAnySpan(idx, end, protectedRanges)) {
                    builder.setSpan(new ForegroundColorSpan(color), idx, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The search continues after each match, so matches do not overlap; "aa" in "aaa"
                // matches only at 0.
                from = end;
            }
        } catch (Exception ignored) {
        }
    }

    /** Colors signal values (Mbps, dBm, MHz/GHz, channel) and the device's label, model and SSID. */
    private void applyHighlights(SpannableStringBuilder builder) {
        // Ranges covered by NumberedMarginSpan — color highlights must never land on these.
        List<int[]> protectedRanges = collectSpanRanges(builder);

        // Matches, for example, "300 Mbps", "-67 dBm" with a hyphen or minus sign, "5 GHz" and
        // "Ch. 6"; all patterns ignore case except the dBm one.
        highlightPattern(builder, "(?i)\\d+(?:\\.\\d+)?\\s?Mbps", 0xFF8FD7FF, protectedRanges);
        highlightPattern(builder, "[\u2212\\-]?\\d+\\s?dBm", 0xFF00C1C1, protectedRanges);
        highlightPattern(builder, "(?i)\\d+(?:\\.\\d+)?\\s?[MG]Hz", 0xFF6FE0C8, protectedRanges);
        highlightPattern(builder, "(?i)\\b(?:channel|ch)\\.?\\s?\\d+", 0xFF00FFFF, protectedRanges);
        // Highlight device-specific substrings inside the article.
        if (!TextUtils.isEmpty(label)) {
            // Label, model and SSID share one color, and any occurrence that overlaps a heading
            // stays uncolored.
            highlightWord(builder, label, 0xFFFFC81B, protectedRanges);
        }
        if (!TextUtils.isEmpty(model)) {
            highlightWord(builder, model, 0xFFFFC81B, protectedRanges);
        }
        if (!TextUtils.isEmpty(ssid)) {
            highlightWord(builder, ssid, 0xFFFFC81B, protectedRanges);
        }
    }

    /**
     * Collects the ranges of heading spans, which overlapsAnySpan checks each match against.
     */
    private List<int[]> collectSpanRanges(SpannableStringBuilder builder) {
        List<int[]> ranges = new ArrayList<int[]>();
        NumberedMarginSpan[] spans = builder.getSpans(0, builder.length(), NumberedMarginSpan.class);
        for (NumberedMarginSpan span : spans) {
            ranges.add(new int[]{builder.getSpanStart(span), builder.getSpanEnd(span)});
        }
        return ranges;
    }

    private boolean overlapsAnySpan(int start, int end, List<int[]> protectedRanges) {
        for (int[] range : protectedRanges) {
            // Ranges are half-open: [5,9) and [9,20) do not overlap, while [5,10) and [9,20) do.
            if (start < range[1] && end > range[0]) {
                return true;
            }
        }
        return false;
    }

    private void highlightPattern(SpannableStringBuilder builder, String regex, int color,
                                  List<int[]> protectedRanges) {
        try {
            Pattern pattern = Pattern.compile(regex);
            // Matches directly against the builder; setSpan adds no characters, so match positions
            // stay valid.
            Matcher matcher = pattern.matcher(builder);
            while (matcher.find()) {
                if (!overlapsAnySpan(matcher.start(), matcher.end(), protectedRanges)) {
                    builder.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // Stops the fetch thread, frees the native ad and drops pending main-thread posts such
            // as a finished article.
            executor.shutdownNow();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
    }
}
