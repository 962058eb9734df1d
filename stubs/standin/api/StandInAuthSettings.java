// Stand-in web API, the signed-in fan's PayPal email addresses: /api/mobile/26/add_email (a path in
// the pattern of its neighbours, sent by ApiClient.addEmail) adds one to the account's
// paypalEmails in StandInData, which the fan bootstrap gives as paypal_emails. An empty address or
// one the account has already is refused with the error the settings read ("empty", "dupe").
package standin.api;

import java.util.Map;

import static standin.api.StandInServer.obj;

public class StandInAuthSettings {

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        if (!"/api/mobile/26/add_email".equals(path)) {
            return null;
        }
        StandInData.Account a = d.signedIn();
        if (a == null) {
            return StandInServer.error("not logged in");
        }
        String email = p.get("email") == null ? "" : p.get("email").trim();
        if (email.isEmpty()) {
            return StandInServer.error("empty");
        }
        java.util.List<String> emails = d.settingsOf(a.userId).paypalEmails;
        for (String known : emails) {
            if (known.equalsIgnoreCase(email)) {
                return StandInServer.error("dupe");
            }
        }
        emails.add(email);
        return obj("ok", true, "paypal_emails", emails);
    }
}
