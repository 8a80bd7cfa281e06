/*
 * Connects a game Activity to Google Play Billing and Play Games sign-in, and reports outcomes
 * through the empty protected hooks OnBuyResult and OnLoginResult. InitPay builds the billing
 * client and starts the connection through mConnectHandler. Once connected, product details for
 * sku_list (one-time items) and subscribe_sku_list (subscriptions) are queried into
 * listOfProductDetails, which BuyItem and GetLocalPrice then read. Purchases from the update
 * listener or from RestorePurchase pass through OnPurchase, which consumes one-time items or
 * acknowledges subscriptions before calling OnBuyResult. Sign-in starts with a silent check in
 * InitGooglePlay and falls back to an explicit signIn when LoginGoogle asked for one.
 */
package com.garvivik.DarkestCastle.gamehelp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.engine.WDKernel;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class GooglePayActive extends WDKernel
{
	/**
	 * Null until InitPay builds it and again after onDestroy, so InitPay must run before
	 * RestorePurchase or BuyItem.
	 */
	BillingClient mBillingClient = null;
	final String TAG = "gamestudio_googleplayiap";
	/**
	 * Set by the first product query that answers OK; BuyItem starts no purchase until then.
	 */
	boolean googleiap_is_ok = false;
	/**
	 * Replaced on each successful billing setup and filled asynchronously by both RequestSKU
	 * queries, so BuyItem and GetLocalPrice see only products whose query has already answered.
	 */
	private List<ProductDetails> listOfProductDetails;
	private GamesSignInClient mGamesSignInClient;
	private PlayersClient mPlayersClient;

	/**
	 * One-time product IDs, consumed after purchase; they must be filled before billing setup
	 * finishes, because only the contents at that moment are queried.
	 */
	protected ArrayList<String> sku_list;
	/**
	 * Subscription product IDs, acknowledged rather than consumed after purchase.
	 */
	protected ArrayList<String> subscribe_sku_list;

	public GooglePayActive()
	{
		sku_list = new ArrayList<String>();
		subscribe_sku_list = new ArrayList<String>();
	}

	/**
	 * Sends one query of type prodyct covering every ID in skuList and appends each returned
	 * ProductDetails to listOfProductDetails; an empty list sends nothing. Both calls from setup
	 * answer asynchronously, in either order.
	 */
	private void RequestSKU(ArrayList<String> skuList, String prodyct)
	{
		if ( skuList.size() > 0 )
		{
			final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
			for ( String m_sku : skuList )
				products.add( QueryProductDetailsParams.Product.newBuilder().setProductId(m_sku).setProductType(prodyct).build() );

			QueryProductDetailsParams queryProductDetailsParams =
					QueryProductDetailsParams.newBuilder()
								.setProductList( products )
								.build();

			ProductDetailsResponseListener productDetailsResponseListener = (billingResult, productDetailsList) -> {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					// One OK answer enables BuyItem even if the other product type's query fails.
					googleiap_is_ok = true;
					for ( ProductDetails productDetails : productDetailsList )
					{
						Log.d(TAG, "查询商品信息:" + productDetails.toString());
						listOfProductDetails.add( productDetails );
					}
				}
				else
					Log.e(TAG, "查询商品信息失败:" + billingResult.getResponseCode() );
			};

			mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
		}
	}

	protected void InitPay( String pubkey ) {

		// Null or empty returns before any billing client exists, leaving billing off.
		if (pubkey==null||pubkey.isEmpty()) return;

		Log.d(TAG, "Creating IAB helper.");
		try
		{
			// Registers purchasesUpdatedListener so the results of launchBillingFlow reach
			// OnPurchase; enabling pending purchases is required by the library before build.
			mBillingClient = BillingClient.newBuilder(this)
					.setListener(purchasesUpdatedListener)
					.enablePendingPurchases()
					.build();

			mConnectHandler.sendEmptyMessage(1);
		}
		catch ( Exception e )
		{
			Log.d(TAG, "mHelper.startSetup Error: " + e.getMessage() );
		}
	}

	// Message 1 starts the connection to the billing service.
	private Handler mConnectHandler = new Handler( new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int what = msg.what;

			// Only message 1 acts; any other value, such as 1000, is still reported as handled.
			if ( what == 1 )
			{
				// Message 1 arriving before InitPay or after onDestroy finds no client and is
				// refused.
				if ( mBillingClient == null )
					return false;

				Log.d(TAG,  "连接支付服务器" );
				mBillingClient.startConnection(new BillingClientStateListener() {
					@Override
					public void onBillingSetupFinished(BillingResult billingResult) {
						Log.d(TAG,  "onBillingSetupFinished " + billingResult.toString() );
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
						{
							// A fresh list on each successful setup keeps repeated connections
							// from duplicating products.
							listOfProductDetails = new ArrayList<>();
							RequestSKU( sku_list, BillingClient.ProductType.INAPP );
							RequestSKU( subscribe_sku_list, BillingClient.ProductType.SUBS );
						}
					}
					@Override
					public void onBillingServiceDisconnected() {
						Log.d(TAG,  "onBillingServiceDisconnected" );
						// The callback above acts only on message 1, so 1000 starts nothing.
						mConnectHandler.sendEmptyMessage(1000);
					}
				});
			}

			return true;
		}
	});

	protected void InitGooglePlay()
	{
		// The silent authentication check runs once; later login requests take LoginGoogle's
		// explicit signIn branch.
		if ( mInit )
			return;
		mInit = true;

		if (mGamesSignInClient == null) {
			Log.e(TAG, "InitGooglePlay");
			mGamesSignInClient = PlayGames.getGamesSignInClient( GooglePayActive.this);
			mGamesSignInClient.isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
				boolean isAuthenticated =
						(isAuthenticatedTask.isSuccessful() && isAuthenticatedTask.getResult().isAuthenticated());

				Log.e(TAG, "Login Result = " + isAuthenticated);

				if (isAuthenticated)
					onConnected(PlayGames.getPlayersClient(GooglePayActive.this));
				else if ( mCustomLogin )
				{
					// Cleared before the retry; LoginGoogle sets it again and, with mInit now
					// true, calls signIn. Trace: LoginGoogle, then InitGooglePlay, not
					// authenticated, then LoginGoogle again, then signIn().
					mCustomLogin = false;
					m_Handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							LoginGoogle();
						}
					},1);
				}
				else
					onDisconnected(false);
			});
		}
	}
	/**
	 * True only while a LoginGoogle request awaits its answer; it decides whether OnLoginResult is
	 * called.
	 */
	private boolean mCustomLogin = false;
	private boolean mInit = false;

	/**
	 * Classifies a purchase by its first product ID: one-time IDs are consumed, subscription IDs
	 * acknowledged, and unknown IDs ignored.
	 */
	private void OnPurchase(Purchase purchase )
	{
		Log.d(TAG, "Purchase successful: " + purchase.toString() );

		for ( int i = 0 ; i < sku_list.size() ; ++i )
		{
			if ( purchase.getProducts().get(0).equals(sku_list.get(i)) )
			{
				try {
					final Purchase purchasef = purchase;
					ConsumeParams consumeParams = ConsumeParams.newBuilder()
							.setPurchaseToken( purchase.getPurchaseToken() )
							.build();
					// OnBuyResult gets the token returned by the consume call; a failed consume is
					// only logged.
					ConsumeResponseListener listener = new ConsumeResponseListener() {
						@Override
						public void onConsumeResponse(BillingResult billingResult, String outToken) {
							Log.d(TAG, "onConsumeResponse : " + billingResult.toString() + " product:" + purchasef.toString() );
							if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK )
								OnBuyResult( purchasef.getProducts().get(0), outToken, purchase.getAccountIdentifiers().getObfuscatedAccountId(), true );
						}
					};
					mBillingClient.consumeAsync(consumeParams, listener);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning on the first match means a one-time ID is consumed once and never also
				// treated as a subscription.
				return;
			}
		}
		for ( int i = 0 ; i < subscribe_sku_list.size() ; ++i )
		{
			if ( purchase.getProducts().get(0).equals(subscribe_sku_list.get(i)) )
			{
				final Purchase purchasef = purchase;

				// Acknowledge the purchase if it hasn't already been acknowledged.
				AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						Log.d(TAG, "onConsumeResponse : " + billingResult.toString() + " product:" + purchasef.toString() );
						if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK )
							OnBuyResult( purchasef.getProducts().get(0), purchase.getPurchaseToken(), purchase.getAccountIdentifiers().getObfuscatedAccountId(), true );
					}
				};

				// Pending or already-acknowledged subscriptions make no call, so a later
				// RestorePurchase does not report them again.
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					if (!purchase.isAcknowledged()) {
						AcknowledgePurchaseParams acknowledgePurchaseParams =
								AcknowledgePurchaseParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();
						mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
					}
				}
				break;
			}
		}
	}

	private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
			Log.d(TAG, "onPurchasesUpdated " + billingResult.toString() );
			// Cancellations, errors and a null list produce no OnBuyResult, so the hook never
			// receives is_ok false here.
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
				for (Purchase purchase : list) {
					OnPurchase(purchase);
				}
			}
		}
	};

	/**
	 * Queries owned one-time and subscription purchases separately, both in flight at once, and
	 * feeds each through OnPurchase, so items bought earlier but not yet consumed are consumed and
	 * reported now.
	 */
	public void RestorePurchase()
	{
		Log.e(TAG, "RestorePurchase");
		PurchasesResponseListener listener = new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
				Log.d(TAG, "onQueryPurchasesResponse ProductType.INAPP : " + billingResult.toString() );
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					for ( Purchase purchase : list ) {
						OnPurchase(purchase);
					}
				}
			}
		};
		mBillingClient.queryPurchasesAsync( QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), listener );

		listener = new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
				Log.d(TAG, "onQueryPurchasesResponse ProductType.SUBS : " + billingResult.toString() );
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					for ( Purchase purchase : list ) {
						OnPurchase(purchase);
					}
				}
			}
		};
		mBillingClient.queryPurchasesAsync( QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), listener );
	}

	/**
	 * Subclass hook; in this class it is called only after a successful consume or acknowledge,
	 * with is_ok true.
	 */
	protected void OnBuyResult(String order_id, String purchaseData, String user_data, boolean is_ok)
	{
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Destroying helper.");
		// Nulling the client afterwards makes a later handler message 1 refuse to reconnect.
		if ( mBillingClient != null )
			mBillingClient.endConnection();
		mBillingClient = null;
		super.onDestroy();
	}

	/**
	 * Starts nothing until a product query has succeeded, and nothing when sku matches no fetched
	 * ProductDetails.
	 */
	public void BuyItem( String sku, String userdata )
	{
		if ( !googleiap_is_ok )
			return;

		m_Handler.post( () -> {
			boolean loop = false;
			// A thread without a Looper gets one here and runs it after the purchase flow is
			// launched.
			if ( Looper.myLooper() == null )
			{
				Looper.prepare();
				loop = true;
			}
			try {
				Log.d(TAG, "Buy:" + sku);

				for (ProductDetails product : listOfProductDetails) {
					if (product.getProductId().equals(sku)) {
						BillingFlowParams.ProductDetailsParams productDetailsParams =
								BillingFlowParams.ProductDetailsParams.newBuilder()
										.setProductDetails(product)
										.build();

						List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
						productDetailsParamsList.add(productDetailsParams);

						// 构建启动支付界面所需的参数
						BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
								.setProductDetailsParamsList(productDetailsParamsList)
								.setObfuscatedAccountId( userdata )
								.build();

						// 拉起支付界面
						BillingResult result = mBillingClient.launchBillingFlow(this, billingFlowParams);

						if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
							Log.e(TAG, "支付调用失败:" + result.getResponseCode());
					}
				}
			}
			catch ( Exception e )
			{
				Log.e(TAG, e.toString() );
			}
			if ( loop )
				Looper.loop();
		});
	}

	/**
	 * True once onConnected has stored a PlayersClient; mPlayerID may still be null until
	 * getCurrentPlayer answers.
	 */
	public boolean IsLoginGoogle() {
		return mPlayersClient != null;
	}

	private String mPlayerID = null;
	/**
	 * Stores the client, then fetches the player ID; OnLoginResult is called only for an explicit
	 * LoginGoogle request, so the silent startup check reports nothing.
	 */
	private void onConnected(PlayersClient playersClient) {
		Log.d(TAG, "onConnected(): connected to Google APIs");
		mPlayersClient = playersClient;
		mPlayersClient.getCurrentPlayer().addOnCompleteListener( new OnCompleteListener<Player>() {
			@Override
			public void onComplete(Task<Player> task) {
				if (task.isSuccessful()) {
					Log.d(TAG, "getCurrentPlayer: " + task.getResult());
					mPlayerID = task.getResult().getPlayerId();
					Log.d(TAG, "getPlayerId: " + mPlayerID + " mCustomLogin:" + mCustomLogin );

					if (mCustomLogin) {
						OnLoginResult(true, mPlayerID);
					}
					// Cleared whether or not a result was reported, ending the pending request.
					mCustomLogin = false;
				}
				else
				{
					Exception e = task.getException();
					Log.d(TAG, " mCustomLogin:" + mCustomLogin );
					Log.d(TAG, "task.getException:" + e.toString() );

					if ( mCustomLogin )
						OnLoginResult(false, "");
					mCustomLogin = false;
				}
			}
		});
	}

	/**
	 * Every call here passes false, so a pending explicit request is answered with failure.
	 */
	private void onDisconnected(boolean logout) {
		Log.d(TAG, "onDisconnected()");
		mPlayersClient = null;

		Log.d(TAG, "logout:" + logout );
		Log.d(TAG, "mCustomLogin:" + mCustomLogin );

		if (!logout && mCustomLogin)
		{
			Log.d(TAG, "OnLoginResult()" );
			OnLoginResult( false, "" );
		}
		mCustomLogin = false;
	}

	public void LoginGoogle()
	{
		Log.d(TAG, "LoginGoogle() begain" );

		// Already signed in: the answer is posted rather than returned, with is_ok false while the
		// player ID has not arrived.
		if ( IsLoginGoogle() )
		{
			Log.d(TAG, "IsLoginGoogle()" );
			mConnectHandler.post(new Runnable() {
				@Override
				public void run() {
					OnLoginResult(mPlayerID != null, mPlayerID);
				}
			});
			return;
		}

		// Set before either path so the asynchronous callbacks know to report to OnLoginResult.
		mCustomLogin = true;

		if ( !mInit )
			InitGooglePlay();
		else
		{
			Log.d(TAG, "mGamesSignInClient.signIn()" );
			if ( mGamesSignInClient != null )
			{
				mGamesSignInClient.signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
					@Override
					public void onComplete(Task<AuthenticationResult> signInTask) {
						boolean signedIn = (signInTask.isSuccessful() && signInTask.getResult().isAuthenticated());
						Log.e(TAG, "mGamesSignInClient signIn Login Result = " + signedIn);
						if (signedIn)
							onConnected(PlayGames.getPlayersClient(GooglePayActive.this));
						else
							onDisconnected(false);
					}
				});
			}
			else
				Log.e(TAG, "mGamesSignInClient is null");

			Log.d(TAG, "LoginGoogle() end");
		}
	}

	/**
	 * Only logs; mPlayersClient stays set, so IsLoginGoogle is unchanged.
	 */
	public void LogOutGoogle()
	{
		Log.d(TAG, "LogOutGoogle()" );
	}

	/**
	 * Returns the formatted one-time offer price of the first product whose ID equals sku, or
	 * defprice when no fetched product matches.
	 */
	public String GetLocalPrice(String sku, String defprice) {
		for ( ProductDetails product : listOfProductDetails )
			if ( product.getProductId().equals(sku) )
				return product.getOneTimePurchaseOfferDetails().getFormattedPrice();
		return defprice;
	}

	/**
	 * Subclass hook; here it only logs the result and the player ID.
	 */
	protected void OnLoginResult(boolean is_ok,final String gameId)
	{
		Log.d(TAG, "OnLoginResult():" + is_ok + " " + gameId );
	}
}
