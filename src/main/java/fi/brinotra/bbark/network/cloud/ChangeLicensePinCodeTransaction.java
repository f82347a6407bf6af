/*
 * Sends a new PIN for the current license to the license endpoint as an authenticated JSON
 * request. The response returns the PIN together with the license serial number and phone number.
 */
package fi.brinotra.bbark.network.cloud;

public class ChangeLicensePinCodeTransaction
        extends AuthenticatedJsonTransaction<ChangeLicensePinCodeTransaction.Request, ChangeLicensePinCodeTransaction.Result> {

    private static final String REQUEST_URI = "license";

    static class Request {
        private String pin;

        Request(String pin) {
            this.pin = pin;
        }
    }

    public static class Result {
        public String pin;
        public String serialNumber;
        public String phoneNumber;

        Result() {
        }
    }

    public ChangeLicensePinCodeTransaction(String pin) {
        super("http://cloud.tracker.example/api/v2/" + REQUEST_URI,
                new Request(pin),
                Result.class);
    }
}
