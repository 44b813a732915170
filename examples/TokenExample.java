import com.meldalio.idm.sts.library.Attribute;
import com.meldalio.idm.sts.library.AuthDecision;
import com.meldalio.idm.sts.library.AuthenticationFailure;
import com.meldalio.idm.sts.library.Constants;
import com.meldalio.idm.sts.library.DefaultAuthCallback;
import com.meldalio.idm.sts.library.DefaultAuthCallback2;
import com.meldalio.idm.sts.library.SecurityToken;
import com.meldalio.idm.sts.library.SecurityTokenService;
import com.meldalio.idm.sts.library.SecurityTokenServiceFactory;
import com.meldalio.idm.sts.library.impl.SimpleConfiguration;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Example of a program using the library: it gets tokens for the given services from the STS
 * named in example-config.xml, prints them, and then, as the service the first token is for,
 * reads that token back and checks it.
 *
 * Arguments: user realm password shared-secret-of-the-first-service service-id...
 */
public class TokenExample {

	public static void main(String[] args) throws Exception {
		System.setProperty("com.meldalio.idm.sts.library.configuration", "examples/example-config.xml");
		SecurityTokenServiceFactory factory = SecurityTokenServiceFactory.createFactory();
		// args[0] to args[2] log in to the STS; args[3] is not used until the receiving service
		// below.
		SecurityTokenService service = factory.newService(new DefaultAuthCallback2(args[0], args[1], args[2].toCharArray()));
		SecurityToken[] tokens;
		try {
			// Service ids start at args[4]. With exactly four arguments the list is empty. At
			// least one id is needed, because tokens[0] is read below.
			tokens = service.getTokens(Arrays.copyOfRange(args, 4, args.length));
		} catch (AuthenticationFailure e) {
			System.out.println("login failed: " + e.getClass().getSimpleName());
			return;
		}
		for (SecurityToken token : tokens) {
			System.out.println("token for " + token.getAudience() + ": subject " + token.getSubject().getName() + "@"
					+ token.getSubject().getRealm() + ", valid " + token.getNotBefore() + " to " + token.getNotOnOrAfter());
			for (Iterator<Attribute> attributes = token.getAttributes(); attributes.hasNext();) {
				Attribute attribute = attributes.next();
				System.out.println("  attribute " + attribute.getName() + " = " + attribute.getValue());
			}
			for (Iterator<AuthDecision> decisions = token.getAuthDecisions(); decisions.hasNext();) {
				AuthDecision decision = decisions.next();
				System.out.println("  decision " + decision.getFeature() + " = " + decision.getDecision());
			}
		}

		// the receiving service: its own service id, its shared secret as the password
		SimpleConfiguration receiver = new SimpleConfiguration();
		// The receiving service takes the first token's audience as its own service id, so the
		// token is read by the service it was issued for.
		receiver.setServiceId(tokens[0].getAudience());
		SecurityTokenService receiving = factory.newService(receiver,
				new DefaultAuthCallback(tokens[0].getAudience(), "services", args[3].toCharArray()));
		// Round trip: the token is serialized to text and read back as SAML 2.0, as a receiving
		// service would get it.
		SecurityToken received = receiving.deserializeToken(tokens[0].serializeAsText(), Constants.TOKEN_FORMAT_SAML20);
		System.out.println("service " + received.getAudience() + " read token " + received.getID() + ": valid");
	}
}
