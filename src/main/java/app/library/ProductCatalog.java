/*
 * Defines the purchasable products as static ProductInfo entries, and each instance wraps one of
 * them. The current monthly, yearly and lifetime products head their groups, and other SKUs of the
 * same kind follow in the same arrays, where lookup finds them too. findProduct maps a SKU string
 * to its entry by searching monthly, then yearly, then lifetime, then the trial product. If
 * nothing matches it returns the NOT_A_PRODUCT sentinel, so the String constructor never ends up
 * with a null product.
 */
package app.library;

import analytics.SubscriptionManager;

import java.util.concurrent.CountDownLatch;

public class ProductCatalog
{
    public static final ProductCatalog PROMO_PRODUCT = new ProductCatalog(
            new ProductInfo("farfaria.subscription.promocode", 0, SubscriptionManager.SubscriptionType.PROMO_SUBSCRIPTION));

    public static ProductInfo MONTHLY;
    public static ProductInfo YEARLY;
    public static final ProductInfo NOT_A_PRODUCT;
    public static ProductInfo LIFETIME;
    private static String TRIAL_SKU = "farfaria.product.2015.1.pass";
    private static Float TRIAL_PRICE = .99f;
    private static Integer TRIAL_HOURS = 24;

    /**
     * The latch starts at one, so a single countDown releases any thread waiting in await.
     */
    public static Boolean loaded = false;
    public static Integer retryCount = 0;
    public static CountDownLatch loadLatch = new CountDownLatch(1);

    /**
     * This block must stay above the product arrays. Static initializers run in text order, and
     * the arrays read MONTHLY, YEARLY and LIFETIME, which would still be null if the arrays came
     * first.
     */
    static
    {
        NOT_A_PRODUCT = new ProductInfo("farfaria.notaproduct", 0, SubscriptionManager.SubscriptionType.NO_SUBSCRIPTION);

        MONTHLY = new ProductInfo("farfaria.subscription.2014.6.monthly", 4.99f, SubscriptionManager.SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION);
        YEARLY = new ProductInfo("farfaria.subscription.2017.1.yearly", 49.99f, SubscriptionManager.SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION);
        LIFETIME = new ProductInfo("farfaria.product.2014.1.lifetime", 74.99f, SubscriptionManager.SubscriptionType.GOOGLE_PLAY_LIFETIME_SUBSCRIPTION);
    }

    private static final ProductInfo[] MONTHLY_PRODUCTS = new ProductInfo[]{
            MONTHLY,
            new ProductInfo("farfaria.subscription.2014.1.monthly", 3.99f, SubscriptionManager.SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION),
            new ProductInfo("farfaria.subscription.2014.2.monthly", 5.99f, SubscriptionManager.SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION),
            new ProductInfo("farfaria.subscription.2014.3.monthly", 7.99f, SubscriptionManager.SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION),
            new ProductInfo("farfaria.subscription.2014.4.monthly", 9.99f, SubscriptionManager.SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION),
            new ProductInfo("farfaria.subscription.2014.5.monthly", 0.99f, SubscriptionManager.SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION)
    };

    private static final ProductInfo[] YEARLY_PRODUCTS = new ProductInfo[]{
            YEARLY,
            new ProductInfo("farfaria.subscription.2014.2.yearly", 9.99f, SubscriptionManager.SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION),
            new ProductInfo("farfaria.subscription.2014.3.yearly", 49.99f, SubscriptionManager.SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION),
    };

    private static final ProductInfo[] LIFETIME_PRODUCTS = new ProductInfo[]{
            LIFETIME,
    };

    private final ProductInfo product;

    public ProductCatalog(ProductInfo product)
    {
        this.product = product;
    }

    /**
     * Builds a new TrialProduct on each call. Because equality compares SKUs, objects from
     * separate calls are still equal.
     */
    public static TrialProduct getTrialProduct()
    {
        return new TrialProduct(TRIAL_SKU, TRIAL_PRICE, SubscriptionManager.SubscriptionType.TEMPORARY_SUBSCRIPTION, TRIAL_HOURS);
    }

    /**
     * sku must not be null, since each test calls sku.equals. An unknown SKU gives NOT_A_PRODUCT
     * rather than null.
     */
    public static ProductInfo findProduct(String sku)
    {
        for(ProductInfo product : MONTHLY_PRODUCTS)
        {
            if(sku.equals(product.getSku()))
                return product;
        }

        for(ProductInfo product : YEARLY_PRODUCTS)
        {
            if(sku.equals(product.getSku()))
                return product;
        }

        for(ProductInfo product : LIFETIME_PRODUCTS)
        {
            if(sku.equals(product.getSku()))
                return product;
        }

        ProductInfo trialProduct = getTrialProduct();
        if(sku.equals(trialProduct.getSku()))
            return trialProduct;

        return NOT_A_PRODUCT;
    }

    /**
     * Trial purchase that also carries a length in hours. Its private constructor means only
     * ProductCatalog creates it.
     */
    public static class TrialProduct extends ProductInfo
    {
        private final int trialHours;

        private TrialProduct(String sku, float price, SubscriptionManager.SubscriptionType kind, int trialHours)
        {
            super(sku, price, kind);
            this.trialHours = trialHours;
        }

        public int getTrialHours()
        {
            return trialHours;
        }
    }

    public ProductInfo getProduct()
    {
        return product;
    }

    public ProductCatalog(String sku)
    {
        this.product = findProduct(sku);
    }

    /**
     * One product: a SKU, a price and a subscription kind. The private constructor limits creation
     * to ProductCatalog and its nested classes.
     */
    public static class ProductInfo
    {
        private final String sku;
        private final float price;
        private final SubscriptionManager.SubscriptionType kind;

        private ProductInfo(String sku, float price, SubscriptionManager.SubscriptionType kind)
        {
            this.sku = sku;
            this.price = price;
            this.kind = kind;
        }

        public String getSku()
        {
            return sku;
        }

        public SubscriptionManager.SubscriptionType getKind()
        {
            return kind;
        }

        /**
         * Objects are equal only when their classes match exactly and their SKUs are equal, so a
         * TrialProduct never equals a plain ProductInfo. Price and kind are not compared.
         */
        @Override
        public boolean equals(Object object)
        {
            if(this == object)
                return true;

            if(object == null || getClass() != object.getClass())
                return false;

            ProductInfo that = (ProductInfo) object;

            return sku.equals(that.sku);
        }

        @Override
        public int hashCode()
        {
            // Hashes the SKU alone, which keeps it consistent with equals.
            return sku.hashCode();
        }
    }
}
