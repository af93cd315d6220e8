package tw.org.miroria.onlinebible;

/**
 * Stand-in for the old billing service's requests, which nothing sends here.
 */
public class BillingService {
	public static class RequestPurchase {
	}

	public static class RestoreTransactions {
	}
}
