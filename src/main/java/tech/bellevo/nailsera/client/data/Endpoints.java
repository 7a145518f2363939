/*
 * Holds relative paths to the server's API scripts as string constants, grouped by area: account
 * and sign-in, salon content, shop, offers and loyalty, chat and social features, and app
 * configuration with payments. The paths carry no host, so callers join them to a base address
 * themselves; app builds a query string on the gateway script.
 */
package tech.bellevo.nailsera.client.data;

/**
 * Constants only; the private constructor blocks instantiation.
 */
public final class Endpoints {
    private Endpoints() {}

    /**
     * Account creation and the sign-in, one-time-code and lookup scripts.
     */
    public static final String CREATE_PROFILE   = "api/create-profile.php";
    public static final String CUSTOMER_AUTH     = "api/customer-auth.php";
    public static final String APIKING_OTP       = "api/apiking-otp.php";
    public static final String WHATSAPP_OTP      = "api/whatsapp-otp.php";
    public static final String GOOGLE_OAUTH      = "api/google-oauth.php";
    public static final String PINCODE           = "api/pincode.php";

    /**
     * Content and booking scripts read by the main screens.
     */
    public static final String SERVICES          = "api/services.php";
    public static final String APPOINTMENTS      = "api/appointments.php";
    public static final String NOTIFICATIONS     = "api/notifications.php";
    public static final String WAITLIST          = "api/waitlist.php";
    public static final String FAQS              = "api/faqs.php";
    public static final String BLOG              = "api/blog.php";
    public static final String BLOG_COMMENTS     = "api/blog-comments.php";
    public static final String REVIEWS           = "api/reviews.php";
    public static final String CONTACT           = "api/contact.php";
    public static final String INSTAGRAM         = "api/instagram.php";
    public static final String SETTINGS          = "api/settings.php";
    public static final String THEMES            = "api/themes.php";
    public static final String LOADING           = "api/loading.php";

    /**
     * Shop paths covering catalog, orders, tracking, checkout and payment steps.
     */
    public static final String SHOP_CATALOG         = "api/shop-catalog.php";
    public static final String SHOP_MY_ORDERS       = "api/shop-my-orders.php";
    public static final String SHOP_TRACK           = "api/shop-track.php";
    public static final String SHOP_CHECKOUT        = "api/shop-checkout.php";
    public static final String SHOP_RESERVE         = "api/shop-reserve.php";
    public static final String SHOP_PAYMENT_CONFIRM = "api/shop-payment-confirm.php";
    public static final String SHOP_SHIPPING        = "api/shop-shipping.php";

    /**
     * Team, promotions, loyalty and referral scripts.
     */
    public static final String TEAM              = "api/team.php";
    public static final String OFFERS            = "api/offers.php";
    public static final String COUPONS           = "api/coupons.php";
    public static final String LOYALTY_CARDS     = "api/loyalty-cards.php";
    public static final String SPIN              = "api/spin.php";
    public static final String REFERRAL_INVITE   = "api/referral-invite.php";

    public static final String CHAT              = "api/chat.php";
    public static final String AI_KUMO           = "api/ai-kumo.php";
    public static final String SOCIAL            = "api/social.php";
    public static final String STUDIO_PRODUCTS   = "api/studio-products.php";
    public static final String CALLING           = "api/calling.php";

    /**
     * Configuration, release and payment scripts; APP_GATEWAY is the base used by app.
     */
    public static final String POSTERS           = "api/posters.php";
    public static final String SITE_CONFIG       = "api/site-config.php";
    public static final String APP_RELEASES      = "api/app-releases.php";
    public static final String APP_GATEWAY       = "api/app.php";
    public static final String CREATE_ORDER      = "api/create-order.php";
    public static final String VERIFY_PAYMENT    = "api/verify-payment.php";

    /**
     * The action is appended as given, without URL encoding, so app("ping") gives
     * "api/app.php?action=ping" and characters such as & or spaces pass straight into the query.
     */
    public static String app(String action) { return APP_GATEWAY + "?action=" + action; }
}
