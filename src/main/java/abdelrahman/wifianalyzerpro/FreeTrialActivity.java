/*
 * Runs a paywall screen that offers a yearly subscription with a one-week free trial while a
 * carousel of premium features scrolls by itself. Billing callbacks drive the flow: onBillingReady
 * queries product details, and onWifiAnalyzerPremiumDetails looks for a yearly offer with a
 * zero-price one-week phase, stores its offer token and fills the trial and price texts. The
 * purchase button launches a purchase only after that state is set. If no offer is found, or the
 * details are missing, the activity sets MainActivity.neverShowFreeTrial and closes. onResume
 * starts the carousel timer and a repeating button pulse, and onPause stops both.
 */
package abdelrahman.wifianalyzerpro;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yarolegovich.discretescrollview.DSVScrollConfig;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FreeTrialActivity extends Activity implements BillingUpdatesListener
{
	/**
	 * Records whether the carousel timer should be running, so onResume and onPause do not start
	 * or stop it twice.
	 */
	boolean scrolling;
	private DiscreteScrollView featureScrollView;
	private GridItemAdapter featureAdapter;
	/**
	 * Raw list of CarouselItem objects; addFeatures must fill it before the adapter is built from
	 * it in onCreate.
	 */
	ArrayList features = new ArrayList();

	int featureCount;
	int scrollPosition = 0;

	Timer scrollTimer;
	/**
	 * One carousel step of 12 pixels to the right; at one step every 100 ms this moves about 120
	 * pixels per second, and it runs on the UI thread because it touches a view.
	 */
	Runnable scrollStepRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			featureScrollView.smoothScrollBy(12, 0);
		}
	};

	TextView trialTextView;
	TextView priceTextView;
	LinearLayout purchaseButton;
	BillingManager billingManager;

	/**
	 * newTrialLoaded, trialProduct and yearlyOfferToken are all set together on the UI thread once
	 * a matching offer is found, and the purchase click handler checks all three.
	 */
	boolean newTrialLoaded;
	ProductDetails trialProduct;
	String yearlyOfferToken;

	private Handler animationHandler;
	private Runnable animationRunnable;




	ImageView closeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Even when bailing out, super.onCreate must run before finish, because Android throws if
		// an activity's onCreate skips it.
		if(MainActivity.restartApp(this))
		{
			super.onCreate(savedInstanceState);
			finish();
			return;
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_free_trial);

		if(ViewLayoutUtils.isTablet(this))
		{
			ViewLayoutUtils.setViewWidth(findViewById(R.id.card), 560);
		}

		android.view.Window window = getWindow();
		// Draws edge to edge, and the insets listener pads the content root by the system bar
		// sizes so the layout is not hidden under the status or navigation bars.
		WindowCompat.setDecorFitsSystemWindows(window, false);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
			Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			return windowInsets;
		});

		Log.d("FreeTrialActivity", "onCreate: Activity created.");

		MainActivity.freeTrialShown = true;
		// The activity passes itself as the BillingUpdatesListener, so every callback below comes
		// from this manager.
		billingManager = new BillingManager(this);
		featureScrollView = findViewById(R.id.gallery);
		closeButton = findViewById(R.id.iv_close);

		trialTextView = (TextView) findViewById(R.id.free_trial_title);
		priceTextView = (TextView) findViewById(R.id.yearly_price);
		purchaseButton = (LinearLayout) findViewById(R.id.purchase_button);



		addFeatures();

		featureAdapter = new GridItemAdapter(features);
		// Wrapping makes the carousel loop past its last item; with the scroll config set to
		// DISABLED below, users cannot drag it and only the timer moves it.
		InfiniteScrollAdapter adapter = InfiniteScrollAdapter.wrap(featureAdapter);
		featureScrollView.setAdapter(adapter);
		featureScrollView.setItemTransitionTimeMillis(50);

		// A maximum scale of 1 means the centred item is never enlarged.
		ScaleTransformer.Builder scaleConfig = new ScaleTransformer.Builder()
				.setMaxScale(1f);

		featureScrollView.setItemTransformer(scaleConfig.build());
		featureCount = features.size();
		featureScrollView.setClickable(false);
		featureScrollView.setScrollConfig(DSVScrollConfig.DISABLED);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		purchaseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d("FreeTrialActivity", "onClick: Purchase button clicked.");

				// Before an offer has loaded, or if its token is empty, a click only logs a
				// warning and starts no purchase.
				if(newTrialLoaded && trialProduct != null && yearlyOfferToken != null && !yearlyOfferToken.isEmpty())
				{
					Log.d("FreeTrialActivity", "onClick: Launching purchase flow for token: " + yearlyOfferToken);
					billingManager.launchOfferPurchaseFlow(trialProduct, FreeTrialActivity.this, yearlyOfferToken);
				} else
				{
					Log.w("FreeTrialActivity", "onClick: Purchase button clicked but conditions not met. newTrialLoaded=" + newTrialLoaded + ", newTrialProdcut=" + (trialProduct != null) + ", yearlyOfferToken=" + yearlyOfferToken);
				}
			}
		});

		// Only builds the pulse runnable; it is first posted in onResume.
		initAnimationHandler();

	}

	private void initAnimationHandler()
	{
		// A Handler built with no arguments binds to the current thread's looper, which is the
		// main thread inside onCreate, so the animators start on the UI thread.
		animationHandler = new Handler();
		animationRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if(purchaseButton != null)
				{
					AnimatorSet animatorSet = new AnimatorSet();

					ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(purchaseButton, "alpha", 1f, 0.9f, 1f);
					fadeAnimator.setDuration(300);

					// The shake decays from 12 to 8 to 4 pixels each way over 1000 ms, while alpha
					// dips to 0.9 and back within the first 300 ms.
					ObjectAnimator shakeAnimator = ObjectAnimator.ofFloat(purchaseButton, "translationX", 0f, 12f, -12f, 8f, -8f, 4f, -4f, 0f);
					shakeAnimator.setDuration(1000);

					animatorSet.playTogether(fadeAnimator, shakeAnimator);
					animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
					animatorSet.start();
				}

				// Reposts itself every 5 seconds even when the button is null, so the loop ends
				// only when onPause removes the callback.
				animationHandler.postDelayed(this, 5000);
			}
		};
	}

	@Override
	protected void onDestroy()
	{
		Log.d("FreeTrialActivity", "onDestroy: Activity is being destroyed.");
		if(billingManager != null)
		{
			// Closes the billing connection opened by the BillingManager built in onCreate.
			billingManager.endConnection();
		}
		super.onDestroy();
	}

	void addFeatures()
	{
		// Seven items, added in carousel order.
		features.add(new CarouselItem(R.drawable.ad_card, getString(R.string.ad_free)));
		features.add(new CarouselItem(R.drawable.connection_insights, getString(R.string.connection_insights)));
		features.add(new CarouselItem(R.drawable.consistent_location, getString(R.string.consistent_location_permission)));
		features.add(new CarouselItem(R.drawable.wifi_signal_location1, getString(R.string.wifi_direction)));
		features.add(new CarouselItem(R.drawable.floor_plan, getString(R.string.floor_plan)));
		features.add(new CarouselItem(R.drawable.ic_lock, getString(R.string.privacy_first)));
		features.add(new CarouselItem(R.drawable.ic_community, getString(R.string.nearby_beside_you)));
	}

	@Override
	public void onBillingReady()
	{
		Log.d("FreeTrialActivity", "onBillingClientSetupFinished: Billing client setup finished. Fetching subscriptions.");
		// The query result comes back through onWifiAnalyzerPremiumDetails.
		billingManager.queryWifiAnalyzerPremiumDetails();
	}

	public void startScrolling()
	{
		scrolling = true;
		// The null check keeps a second resume from creating another timer, which would double the
		// scroll speed.
		if(scrollTimer == null)
		{
			scrollTimer = new Timer();
			// The first step comes after 500 ms, then one every 100 ms. TimerTask runs on the
			// timer's own thread, so the step is passed to runOnUiThread.
			scrollTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					runOnUiThread(scrollStepRunnable);
				}
			}, 500, 100);
		}
	}

	void stopScrolling()
	{
		scrolling = false;
		try
		{
			if(scrollTimer != null)
			{
				// A cancelled Timer cannot take new tasks, because schedule throws
				// IllegalStateException. The field is therefore nulled so that startScrolling
				// builds a fresh timer.
				scrollTimer.cancel();
				scrollTimer.purge();
				scrollTimer = null;
			}

		} catch(NullPointerException e)
		{
			// On this exception the flag goes back to true, so onPause and onResume still treat
			// the timer as running.
			scrolling = true;
		}

	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops the carousel and removes any pending pulse so neither runs while the screen is not
		// in front.
		if(scrolling)
		{
			stopScrolling();
		}
		if(animationHandler != null && animationRunnable != null)
		{
			animationHandler.removeCallbacks(animationRunnable);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(!scrolling)
		{
			startScrolling();
		}
		if(animationHandler != null && animationRunnable != null)
		{
			// post runs the first pulse at once; after that it repeats every 5 seconds.
			animationHandler.post(animationRunnable);
		}
	}
	/**
	 * Static, so the value outlives this activity instance; it is set only in onPurchasesRestored.
	 */
	static boolean premiumUnlocked;

	@Override
	public void onPurchasesRestored(List<Purchase> list)
	{
		Log.d("FreeTrialActivity", "onPurchasesUpdated: Purchase update received.");

		// Success depends only on isBillingAvailable; the purchase list only feeds the analytics
		// event.
		if(this.billingManager.isBillingAvailable())
		{
			Log.i("FreeTrialActivity", "onPurchasesUpdated: User is now premium.");


			try
			{
				Bundle bundle = new Bundle();
				bundle.putString("source", "free_trial");

				// The sku is the first product of the first purchase; a null or empty list logs
				// the event with only the source. The inner catch lets event logging go ahead if
				// reading it fails, and the outer catch keeps an analytics failure from blocking
				// the unlock.
				if (list != null) {
					try {
						if (!list.isEmpty() && list.get(0).getProducts() != null && !list.get(0).getProducts().isEmpty()) {
							bundle.putString("sku", list.get(0).getProducts().get(0));
						}
					} catch (Exception ignored) { }
				}

				FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("buy_premium", bundle);
			} catch (Exception ignored) {}



			premiumUnlocked = true;
			finish();
		} else
		{
			Log.d("FreeTrialActivity", "onPurchasesUpdated: User is not premium yet.");
		}
	}

	@Override
	public void onWifiAnalyzerPremiumDetails(final ProductDetails productDetails)
	{
		Log.d("FreeTrialActivity", "onSubsWithTrialsFinished: Received product details.");

		// Both this and the other failure paths close through runOnUiThread, because finish is
		// meant to run on the UI thread.
		if(productDetails == null || productDetails.getSubscriptionOfferDetails() == null)
		{
			Log.e("FreeTrialActivity", "onSubsWithTrialsFinished: Product details or offers are null. Finishing activity.");
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					MainActivity.neverShowFreeTrial = true;
					finish();
				}
			});
			return;
		}

		Log.d("FreeTrialActivity", "onSubsWithTrialsFinished: Found " + productDetails.getSubscriptionOfferDetails().size() + " offers. Searching for yearly plan with 1-week trial.");


		ProductDetails.SubscriptionOfferDetails targetOffer = null;
		for(ProductDetails.SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails())
		{
			List<ProductDetails.PricingPhase> pricingPhases = offer.getPricingPhases().getPricingPhaseList();
			if(pricingPhases.isEmpty())
			{
				Log.w("FreeTrialActivity", "onSubsWithTrialsFinished: Skipping offer with no pricing phases.");
				continue;
			}


			// The last pricing phase is taken as the base plan. For phases [free P1W, paid P1Y],
			// basePlanId is "P1Y".
			String basePlanId = pricingPhases.get(pricingPhases.size() - 1).getBillingPeriod();
			Log.d("FreeTrialActivity", "onSubsWithTrialsFinished: Checking offer with base plan billing period: " + basePlanId);


			boolean hasOneWeekTrial = false;
			for(ProductDetails.PricingPhase phase : pricingPhases)
			{

				// P1W and P7D are the two ISO 8601 spellings of one week, and only a zero-price
				// phase counts as the trial.
				if(phase.getPriceAmountMicros() == 0 && ("P1W".equals(phase.getBillingPeriod()) || "P7D".equals(phase.getBillingPeriod())))
				{
					hasOneWeekTrial = true;
					Log.d("FreeTrialActivity", "onSubsWithTrialsFinished: Found a 1-week free trial in this offer.");
					break;
				}
			}

			// Check if the base plan is yearly (P1Y) and it has the 1-week trial.
			if("P1Y".equals(basePlanId) && hasOneWeekTrial)
			{
				// The first offer that matches wins, and any later matching offers are ignored.
				targetOffer = offer;
				Log.i("FreeTrialActivity", "onSubsWithTrialsFinished: Target offer found! Base Plan: " + basePlanId);
				break;
			}
		}

		//  Process the found offer or close the activity if not found
		if(targetOffer != null)
		{
			final ProductDetails.SubscriptionOfferDetails finalTargetOffer = targetOffer;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Log.d("FreeTrialActivity", "onSubsWithTrialsFinished: Updating UI with target offer details.");
						// The purchase state is stored before the price check, but if no paid
						// phase is found the activity finishes anyway.
						newTrialLoaded = true;
						trialProduct = productDetails;
						yearlyOfferToken = finalTargetOffer.getOfferToken();
						Log.d("FreeTrialActivity", "onSubsWithTrialsFinished: Stored offer token: " + yearlyOfferToken);


						String trialPeriod = "";
						String yearlyPrice = "";

						for(ProductDetails.PricingPhase phase : finalTargetOffer.getPricingPhases().getPricingPhaseList())
						{

							// trialPeriod receives the free phase's formatted price string, not
							// its billing period. If several phases share a price kind, the last
							// one found wins.
							if(phase.getPriceAmountMicros() == 0)
							{

								trialPeriod = phase.getFormattedPrice();

							} else if(phase.getPriceAmountMicros() > 0)
							{
								yearlyPrice = phase.getFormattedPrice();
							}
						}

						// Validate that we found the necessary pricing info
						if(yearlyPrice == null || yearlyPrice.isEmpty())
						{
							Log.e("FreeTrialActivity", "onSubsWithTrialsFinished: Yearly price not found in the target offer. Finishing activity.");
							MainActivity.neverShowFreeTrial = true;
							finish();
							return;
						}

						Log.d("FreeTrialActivity", "onSubsWithTrialsFinished: Yearly price found: " + yearlyPrice);


						String trialFormat = getString(R.string.free_trial);
						String priceFormat = getString(R.string.yearly_);

						// Both string resources carry a "---" placeholder that is replaced with
						// the store's formatted text.
						trialTextView.setText(trialFormat.replace("---", trialPeriod));
						priceTextView.setText(priceFormat.replace("---", yearlyPrice));


						// The price texts and purchase button are made visible and clickable only
						// here, after a valid yearly price has been found.
						purchaseButton.setVisibility(View.VISIBLE);
						trialTextView.setVisibility(View.VISIBLE);
						priceTextView.setVisibility(View.VISIBLE);
						purchaseButton.setClickable(true);

						Log.i("FreeTrialActivity", "onSubsWithTrialsFinished: UI updated successfully.");

					} catch(Exception e)
					{
						// Any failure while filling the UI falls back to the same
						// hide-forever-and-close path as a missing offer.
						Log.e("FreeTrialActivity", "onSubsWithTrialsFinished: Exception while updating UI.", e);
						MainActivity.neverShowFreeTrial = true;
						finish();
					}
				}
			});
		} else
		{

			Log.w("FreeTrialActivity", "onSubsWithTrialsFinished: Target yearly offer with a weekly trial was not found. Finishing activity.");
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					MainActivity.neverShowFreeTrial = true;
					finish();
				}
			});
		}
	}

	@Override
	public void onPremiumVersionDetails(ProductDetails productDetails)
	{

	}

	@Override
	public void onOneMonthDetails(ProductDetails productDetails)
	{

	}

	@Override
	public void onOneYearDetails(ProductDetails productDetails)
	{

	}

	@Override
	public void onPromotionalYearDetails(ProductDetails productDetails)
	{

	}

	@Override
	public void onLifetimeDetails(ProductDetails productDetails)
	{

	}

	@Override
	public void onPremiumLifetimeDetails(ProductDetails productDetails)
	{

	}

	@Override
	public void onPurchaseHandled()
	{

	}
}
