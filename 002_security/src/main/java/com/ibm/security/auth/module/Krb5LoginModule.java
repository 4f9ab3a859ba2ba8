/*
 * Implements a JAAS login module that obtains Kerberos credentials from a ticket cache, a keytab,
 * a password or a fresh AS exchange with the KDC, depending on a login type of 0, 1 or 2.
 * initialize stores the subject, handler, shared state and options, and login then parses and
 * validates the options (prompting through the callback handler for missing cache or keytab
 * choices) before establishTicket turns the acquired Credentials into a KerberosTicket, a
 * KerberosKey array or a loaded KeyTab held in fields. commit places these into the subject by
 * running a CommitAction under AccessController.doPrivileged, while logout runs a LogoutAction and
 * abort either logs out or resets. The shared-state map carries a principal name and password
 * between stacked modules and, when enabled, the resulting principal, keys and ticket. The same
 * instance can be reused because initialize, commit on failure, abort and logout all call reset,
 * which destroys keys and ticket and restores defaults.
 */
package com.ibm.security.auth.module;

import com.ibm.security.auth.callback.CcacheFileTextInputCallback;
import com.ibm.security.auth.callback.DefaultCcacheTextInputCallback;
import com.ibm.security.auth.callback.DefaultKeytabTextInputCallback;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class Krb5LoginModule implements LoginModule {

    private Subject subject;
    private CallbackHandler callbackHandler;
    /**
     * Map shared with other modules of the same login; login reads a stored principal name and
     * password from it and writes them back when storePassword is set, and establishTicket
     * publishes results into it when storeState is set.
     */
    private Map<String, Object> sharedState;
    /**
     * Raw option map; initialize reads three flags from it directly and login passes the rest
     * through parseOptions.
     */
    private Map options;

    /**
     * Rebuilt on every parseOptions call; bits 1, 3 and 8 are set for the forwardable, proxiable
     * and renewable options and the object is handed to each KrbAsReqBuilder.
     */
    private KDCOptions kdcOptions;
    /**
     * Filled in precedence order: system property in login, then the principal option (only if
     * still null), then shared state, then the name prompt in promptCredentials.
     */
    private String clientName = null;
    /**
     * Built from clientName by promptCredentials, acquireFromKeytab or the shared-state branch of
     * login; the AS request builders use it as the client.
     */
    private PrincipalName principalName;
    /**
     * Module-owned copy of the password; login always zeroes it through clearPassword before
     * returning or throwing.
     */
    private char[] password = null;
    /**
     * Null when no explicit cache location is configured; when set, validateOptions opens
     * ccacheStream from it as a URL.
     */
    private String ccacheUrl;
    /**
     * Opened once in validateOptions, consumed by acquireFromCache and closed in reset.
     */
    private InputStream ccacheStream;
    private String keytabPath;
    /**
     * One-slot callback array reused by the four prompt methods and cleared in reset;
     * promptCredentials uses its own local array instead.
     */
    private Callback[] callbacks;
    /**
     * Key objects built in establishTicket for login type 0, and for type 2 when no KeyTab was
     * loaded; reset destroys each one.
     */
    private KerberosKey[] keys;
    /**
     * Set by acquireFromKeytab; set back to null when the keytab holds no keys for the principal,
     * and used by acquireCredsForEtypes when there is no password.
     */
    private KeyTab keyTab = null;
    private KerberosTicket ticket;
    private KerberosPrincipal kerberosPrincipal;

    private Debug debug = new Debug();

    /**
     * Result of the last login; commit refuses to add anything to the subject unless it is true.
     */
    private boolean loginSucceeded = false;
    /**
     * Set only after a successful commit so abort and logout know whether subject contents must be
     * removed.
     */
    private boolean committed = false;
    /**
     * Recomputed by isNoCredentialSource at the end of parseOptions; true means no cache or keytab
     * source was configured for the login type, so the name and password are prompted for and keys
     * or tickets are derived from them.
     */
    private boolean useDefaultCreds = true;
    private boolean useDefaultCache = false;
    private boolean useKeytab = false;
    private boolean storeState = false;
    private boolean forwardable = false;
    private boolean proxiable = false;
    private boolean renewable = false;
    /**
     * 0 combines keytab or password keys with a ticket, 1 works from a cache or AS exchange only,
     * 2 works from a keytab or password keys only; reset restores 1.
     */
    private int loginType = 1;
    /**
     * refreshConfig and renewTicket are read in initialize, not in parseOptions, and reset does
     * not change them.
     */
    private boolean refreshConfig = false;
    private boolean renewTicket = false;

    /**
     * Set to true by parseOptions when the matching option is given; passwordFromState is set by
     * login when the password came from shared state.
     */
    boolean storePassword;
    boolean useFirstPass;
    boolean displayInfo;
    boolean passwordFromState;

    /**
     * Key names under which principal, password and the published principal, keys and ticket are
     * stored in the shared-state map.
     */
    private static final String PASSWORD_KEY;
    private static final String PRINCIPAL_KEY;
    private static final String SUBJECT_PRINCIPAL_KEY;
    private static final String SUBJECT_KEYS_KEY;
    private static final String SUBJECT_TICKET_KEY;

    /**
     * Only the key set matters, every value is null; checkOptionKeys rejects any option name not
     * present here.
     */
    private static HashMap<String, Object> knownOptions;

    static {
        // Runs before the message table below, so these keys do not depend on strings.
        SUBJECT_PRINCIPAL_KEY = decryptString(decryptChars(""));
        PRINCIPAL_KEY = decryptString(decryptChars(""));
        SUBJECT_TICKET_KEY = decryptString(decryptChars(""));
        SUBJECT_KEYS_KEY = decryptString(decryptChars(""));
        PASSWORD_KEY = decryptString(decryptChars(""));
    }

    /**
     * Messages, option names and option values are looked up by index in this array throughout the
     * class.
     */
    private static String[] strings;

    // Decoded message and option-name table.
    static {
        String s[] = new String[151];
        s[0] = decryptString(decryptChars(""));
        s[1] = decryptString(decryptChars(""));
        s[2] = decryptString(decryptChars(""));
        s[3] = decryptString(decryptChars(""));
        s[4] = decryptString(decryptChars(""));
        s[5] = decryptString(decryptChars(""));
        s[6] = decryptString(decryptChars(""));
        s[7] = decryptString(decryptChars(""));
        s[8] = decryptString(decryptChars(""));
        s[9] = decryptString(decryptChars(""));
        s[10] = decryptString(decryptChars(""));
        s[11] = decryptString(decryptChars(""));
        s[12] = decryptString(decryptChars(""));
        s[13] = decryptString(decryptChars(""));
        s[14] = decryptString(decryptChars(""));
        s[15] = decryptString(decryptChars(""));
        s[16] = decryptString(decryptChars(""));
        s[17] = decryptString(decryptChars(""));
        s[18] = decryptString(decryptChars(""));
        s[19] = decryptString(decryptChars(""));
        s[20] = decryptString(decryptChars(""));
        s[21] = decryptString(decryptChars(""));
        s[22] = decryptString(decryptChars(""));
        s[23] = decryptString(decryptChars(""));
        s[24] = decryptString(decryptChars(""));
        s[25] = decryptString(decryptChars(""));
        s[26] = decryptString(decryptChars(""));
        s[27] = decryptString(decryptChars(""));
        s[28] = decryptString(decryptChars(""));
        s[29] = decryptString(decryptChars(""));
        s[30] = decryptString(decryptChars(""));
        s[31] = decryptString(decryptChars(""));
        s[32] = decryptString(decryptChars(""));
        s[33] = decryptString(decryptChars(""));
        s[34] = decryptString(decryptChars(""));
        s[35] = decryptString(decryptChars(""));
        s[36] = decryptString(decryptChars(""));
        s[37] = decryptString(decryptChars(""));
        s[38] = decryptString(decryptChars(""));
        s[39] = decryptString(decryptChars(""));
        s[40] = decryptString(decryptChars(""));
        s[41] = decryptString(decryptChars(""));
        s[42] = decryptString(decryptChars(""));
        s[43] = decryptString(decryptChars(""));
        s[44] = decryptString(decryptChars(""));
        s[45] = decryptString(decryptChars(""));
        s[46] = decryptString(decryptChars(""));
        s[47] = decryptString(decryptChars(""));
        s[48] = decryptString(decryptChars(""));
        s[49] = decryptString(decryptChars(""));
        s[50] = decryptString(decryptChars(""));
        s[51] = decryptString(decryptChars(""));
        s[52] = decryptString(decryptChars(""));
        s[53] = decryptString(decryptChars(""));
        s[54] = decryptString(decryptChars(""));
        s[55] = decryptString(decryptChars(""));
        s[56] = decryptString(decryptChars(""));
        s[57] = decryptString(decryptChars(""));
        s[58] = decryptString(decryptChars(""));
        s[59] = decryptString(decryptChars(""));
        s[60] = decryptString(decryptChars(""));
        s[61] = decryptString(decryptChars(""));
        s[62] = decryptString(decryptChars(""));
        s[63] = decryptString(decryptChars(""));
        s[64] = decryptString(decryptChars(""));
        s[65] = decryptString(decryptChars(""));
        s[66] = decryptString(decryptChars(""));
        s[67] = decryptString(decryptChars(""));
        s[68] = decryptString(decryptChars(""));
        s[69] = decryptString(decryptChars(""));
        s[70] = decryptString(decryptChars(""));
        s[71] = decryptString(decryptChars(""));
        s[72] = decryptString(decryptChars(""));
        s[73] = decryptString(decryptChars(""));
        s[74] = decryptString(decryptChars(""));
        s[75] = decryptString(decryptChars(""));
        s[76] = decryptString(decryptChars(""));
        s[77] = decryptString(decryptChars(""));
        s[78] = decryptString(decryptChars(""));
        s[79] = decryptString(decryptChars(""));
        s[80] = decryptString(decryptChars(""));
        s[81] = decryptString(decryptChars(""));
        s[82] = decryptString(decryptChars(""));
        s[83] = decryptString(decryptChars(""));
        s[84] = decryptString(decryptChars(""));
        s[85] = decryptString(decryptChars(""));
        s[86] = decryptString(decryptChars(""));
        s[87] = decryptString(decryptChars(""));
        s[88] = decryptString(decryptChars(""));
        s[89] = decryptString(decryptChars(""));
        s[90] = decryptString(decryptChars(""));
        s[91] = decryptString(decryptChars(""));
        s[92] = decryptString(decryptChars(""));
        s[93] = decryptString(decryptChars(""));
        s[94] = decryptString(decryptChars(""));
        s[95] = decryptString(decryptChars(""));
        s[96] = decryptString(decryptChars(""));
        s[97] = decryptString(decryptChars(""));
        s[98] = decryptString(decryptChars(""));
        s[99] = decryptString(decryptChars(""));
        s[100] = decryptString(decryptChars(""));
        s[101] = decryptString(decryptChars(""));
        s[102] = decryptString(decryptChars(""));
        s[103] = decryptString(decryptChars(""));
        s[104] = decryptString(decryptChars(""));
        s[105] = decryptString(decryptChars(""));
        s[106] = decryptString(decryptChars(""));
        s[107] = decryptString(decryptChars(""));
        s[108] = decryptString(decryptChars(""));
        s[109] = decryptString(decryptChars(""));
        s[110] = decryptString(decryptChars(""));
        s[111] = decryptString(decryptChars(""));
        s[112] = decryptString(decryptChars(""));
        s[113] = decryptString(decryptChars(""));
        s[114] = decryptString(decryptChars(""));
        s[115] = decryptString(decryptChars(""));
        s[116] = decryptString(decryptChars(""));
        s[117] = decryptString(decryptChars(""));
        s[118] = decryptString(decryptChars(""));
        s[119] = decryptString(decryptChars(""));
        s[120] = decryptString(decryptChars(""));
        s[121] = decryptString(decryptChars(""));
        s[122] = decryptString(decryptChars(""));
        s[123] = decryptString(decryptChars(""));
        s[124] = decryptString(decryptChars(""));
        s[125] = decryptString(decryptChars(""));
        s[126] = decryptString(decryptChars(""));
        s[127] = decryptString(decryptChars(""));
        s[128] = decryptString(decryptChars(""));
        s[129] = decryptString(decryptChars(""));
        s[130] = decryptString(decryptChars(""));
        s[131] = decryptString(decryptChars(""));
        s[132] = decryptString(decryptChars(""));
        s[133] = decryptString(decryptChars(""));
        s[134] = decryptString(decryptChars(""));
        s[135] = decryptString(decryptChars(""));
        s[136] = decryptString(decryptChars(""));
        s[137] = decryptString(decryptChars(""));
        s[138] = decryptString(decryptChars(""));
        s[139] = decryptString(decryptChars(""));
        s[140] = decryptString(decryptChars(""));
        s[141] = decryptString(decryptChars(""));
        s[142] = decryptString(decryptChars(""));
        s[143] = decryptString(decryptChars(""));
        s[144] = decryptString(decryptChars(""));
        s[145] = decryptString(decryptChars(""));
        s[146] = decryptString(decryptChars(""));
        s[147] = decryptString(decryptChars(""));
        s[148] = decryptString(decryptChars(""));
        s[149] = decryptString(decryptChars(""));
        s[150] = decryptString(decryptChars(""));
        // The array is published only after all 151 entries are filled; the knownOptions block
        // that follows indexes it and depends on static initializers running in textual order.
        strings = s;
    }

    // First decoding step: single-character strings get their only char flipped.
    private static char[] decryptChars(String arg) {

        // Only a one-character input has its character changed (XOR with 48); inputs of any other
        // length, including empty ones, go to decryptString unchanged.
        char[] arrC = arg.toCharArray();
        boolean bl;
        do {
            if (arrC.length != 1)
                return arrC;
            bl = arrC.length == 0;
        } while (bl);
        arrC[0] = (char) (arrC[0] ^ 48);
        return arrC;
    }

    // Second decoding step: XOR each char with a key cycling over five values.
    private static String decryptString(char[] varArgs) {

        // Works in place on the given array; the character at position i is XORed with
        // switchEncrypt(i % 5), so for example position 7 uses index 2 and therefore 125.
        int length = varArgs.length;
        char[] varArgs2 = varArgs;
        int i = 0;
        while (length > i) {
            char curChar = varArgs2[i];
            varArgs2[i] = (char) (curChar ^ switchEncrypt(i % 5));
            i++;
        }
        // Interning makes equal results share one String instance.
        return new String(varArgs2).intern();
    }

    /**
     * Positions 0 to 3 each have their own XOR value and any other index, which with i % 5 can
     * only be 4, gets 48.
     */
    private static int switchEncrypt(int i) {

        switch (i) {
            case 0:
                return 54;
            case 1:
                return 13;
            case 2:
                return 125;
            case 3:
                return 55;
            default:
                return 48;
        }
    }

    static {
        // Registers 17 accepted option names, including the three read by initialize (strings[97],
        // strings[98], strings[99]) and those parsed in parseOptions, loadCacheOptions and
        // loadKeytabOptions.
        knownOptions = new HashMap<String, Object>(20);
        knownOptions.put(strings[63], null);
        knownOptions.put(strings[67], null);
        knownOptions.put(strings[83], null);
        knownOptions.put(decryptString(decryptChars("")), null);
        knownOptions.put(strings[60], null);
        knownOptions.put(strings[15], null);
        knownOptions.put(strings[10], null);
        knownOptions.put(strings[24], null);
        knownOptions.put(strings[20], null);
        knownOptions.put(strings[53], null);
        knownOptions.put(strings[84], null);
        knownOptions.put(strings[68], null);
        knownOptions.put(strings[76], null);
        knownOptions.put(strings[99], null);
        knownOptions.put(strings[98], null);
        knownOptions.put(strings[55], null);
        knownOptions.put(strings[97], null);
    }

    @Override
    public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options) {

        // Runs before the new references are stored, so keys, ticket, password and shared-state
        // entries from a previous use of this instance are destroyed, and shared-state removals
        // act on the previous map.
        reset();

        this.subject = subject;
        this.callbackHandler = handler;
        // A null map keeps whatever map the field already held.
        if (sharedState != null)
            this.sharedState = sharedState;
        this.options = options;

        // Each flag is true only when its option value equals strings[12] ignoring case; a missing
        // option gives false because equalsIgnoreCase(null) returns false.
        refreshConfig = strings[12].equalsIgnoreCase((String) options.get(strings[98]));

        renewTicket = strings[12].equalsIgnoreCase((String) options.get(strings[99]));

        storeState = strings[12].equalsIgnoreCase((String) options.get(strings[97]));
    }

    @Override
    public boolean login() throws LoginException {

        String principalProperty;
        // The system property beats the principal option, because parseOptions fills clientName
        // only while it is still null.
        if ((principalProperty = System.getProperty(strings[113])) != null && clientName == null)
            clientName = principalProperty;
        // Parsing may prompt through the handler and may throw for unknown options, invalid values
        // or conflicting settings.
        parseOptions(options);
        if (refreshConfig)
            try {
                if (debug.on(Debug.CONFIG))
                    debug.out(Debug.CONFIG, strings[115]);
                // Reloads the Kerberos configuration before any ticket request; a failure aborts
                // login with the exception's message.
                Config.refresh();
            } catch (KrbException krbe) {
                throw new LoginException(krbe.getMessage());
            }
        // A name from shared state is used only when no name was configured; a RealmException
        // leaves principalName unset, and promptCredentials builds it again later when default
        // credentials are in use.
        if (useFirstPass || storePassword) {
            if (clientName == null || "".equals(clientName.trim())) {
                clientName = (String) sharedState.get(PRINCIPAL_KEY);
                if (clientName != null && !"".equals(clientName.trim()))
                    try {
                        principalName = new PrincipalName(clientName);
                    } catch (RealmException realmException) {
                    }
            }
            // A char[] is cloned, so clearing the module's copy never zeroes the array held in
            // shared state; a String is converted; any other type is logged and ignored.
            Object object = sharedState.get(PASSWORD_KEY);
            if (object != null) {
                if (object instanceof char[]) {
                    password = ((char[]) object).clone();
                    passwordFromState = true;
                } else if (object instanceof String) {
                    password = ((String) object).toCharArray();
                    passwordFromState = true;
                } else if (debug.on(Debug.CONFIG))
                    debug.out(Debug.CONFIG, strings[108]);
            } else if (debug.on(Debug.CONFIG))
                debug.out(Debug.CONFIG, strings[109]);
        }
        try {
            // First attempt, possibly with a password taken from shared state.
            loginSucceeded = establishTicket();
        } catch (LoginException loginException) {
            // A failure with a shared-state password under storePassword is swallowed so that the
            // retry below can prompt; in every other case the password is cleared and the
            // exception propagates.
            if (!storePassword || !passwordFromState) {
                clearPassword();
                throw loginException;
            }
            loginSucceeded = false;
        } catch (Exception exception) {
            clearPassword();
            throw new LoginException(exception.toString());
        }
        // clearPassword sets password to null, so promptCredentials asks the user for a new one
        // during this second attempt; a failure here is not swallowed.
        if (!loginSucceeded && storePassword && passwordFromState) {
            clearPassword();
            if (debug.on(Debug.CONFIG))
                debug.out(Debug.CONFIG, strings[110]);
            try {
                loginSucceeded = establishTicket();
            } catch (LoginException loginException) {
                loginSucceeded = false;
                clearPassword();
                throw loginException;
            }
        }
        // Returning false tells the LoginContext to ignore this module.
        if (!loginSucceeded) {
            clearPassword();
            return false;
        }
        if (debug.on(Debug.CONFIG))
            debug.out(Debug.CONFIG, strings[111]);
        // Name and password are written only when the keys are absent, so values from an earlier
        // module are never overwritten; the password is stored as a clone because the module's own
        // copy is zeroed next. Failures here are only logged.
        if (storePassword)
            try {
                if (clientName != null && !sharedState.containsKey(PRINCIPAL_KEY)) {
                    sharedState.put(PRINCIPAL_KEY, clientName);
                    if (debug.on(Debug.CONFIG))
                        debug.out(Debug.CONFIG, strings[112] + clientName + strings[114]);
                }
                if (password != null && !sharedState.containsKey(PASSWORD_KEY)) {
                    sharedState.put(PASSWORD_KEY, password.clone());
                    if (debug.on(Debug.CONFIG))
                        debug.out(Debug.CONFIG, strings[116]);
                }
            } catch (Exception exception) {
                if (debug.on(Debug.CONFIG))
                    debug.out(Debug.CONFIG, strings[107] + exception);
            }

        // Whatever the outcome, the password does not outlive login.
        clearPassword();

        return loginSucceeded;
    }

    /**
     * Zeroes the array in place before dropping the reference, so any other alias of this same
     * array also sees zeros; a null password is a no-op.
     */
    private void clearPassword() {

        if (password == null)
            return;
        try {
            Arrays.fill(password, '\0');
            password = null;
        } catch (Exception exception) {
            if (debug.on(Debug.CONFIG))
                debug.out(Debug.CONFIG, strings[119]);
        }
    }

    /**
     * Returns true once the ticket, keys or keytab for the login type have been prepared in
     * fields, false when no credentials were found, and throws when conversion fails.
     */
    private boolean establishTicket() throws LoginException {

        Credentials credentials = null;
        switch (loginType) {
            // Keys come from the keytab, or from the password when no keytab source is set,
            // because acquireFromKeytab returns null at once when useDefaultCreds is true.
            case 0:
                Credentials keyCredentials = acquireFromKeytab(0, useDefaultCreds);
                if (useDefaultCreds && keyCredentials == null)
                    keyCredentials = acquireFromPassword();
                if (keyCredentials == null) {
                    if (debug.on(Debug.CONFIG)) {
                        String str = useDefaultCreds ? strings[134] : strings[136];
                        debug.out(Debug.CONFIG, str + strings[137]);
                    }
                    loginSucceeded = false;
                    return false;
                }
                // The ticket comes from the cache when one is configured; only when no cache
                // source exists is a fresh TGT requested using the same password or keytab.
                Credentials ticketCredentials = acquireFromCache();
                if (ccacheUrl == null && !useDefaultCache && ticketCredentials == null)
                    ticketCredentials = acquireCredsForEtypes(keyCredentials);
                if (ticketCredentials != null)
                    try {
                        // Attaches the keys to the ticket credentials so one Credentials object
                        // feeds both the ticket and the key conversion below.
                        ticketCredentials.setServiceKeys(keyCredentials.getServiceKeys());
                    } catch (Exception exception) {
                        I18NException.throwLoginException(strings[138],
                                new String[] { exception.toString() });
                    }
                // May be null when a configured cache had no usable ticket; the check after the
                // switch then returns false.
                credentials = ticketCredentials;
                break;
            case 1:
                // The AS exchange is attempted only when no cache source was configured, because
                // for type 1 useDefaultCreds is true exactly when ccacheUrl is null and
                // useDefaultCache is false.
                credentials = acquireFromCache();
                if (useDefaultCreds && credentials == null)
                    credentials = acquireViaAsReq();
                break;
            case 2:
                // With a keytab source this returns null after checking that the keytab holds keys
                // for the principal, leaving the loaded KeyTab as the result; without one, keys
                // are derived from the password.
                credentials = acquireFromKeytab(2, useDefaultCreds);
                if (useDefaultCreds && credentials == null)
                    credentials = acquireFromPassword();
                break;
            // parseOptions only ever sets 0, 1 or 2, so this branch throws for any other value.
            default:
                I18NException.throwLoginException(strings[48],
                        new Integer[] { Integer.valueOf(loginType) });
                break;
        }
        // Type 2 is exempt because its keytab path returns null credentials by design.
        if (credentials == null && loginType != 2) {
            if (debug.on(Debug.CONFIG))
                debug.out(Debug.CONFIG, strings[139]);
            return false;
        }
        try {
            // Types 0 and 1 produce a ticket; the client principal is stored in kerberosPrincipal
            // and reused below for keys and shared state.
            if (loginType == 1 || loginType == 0) {
                kerberosPrincipal = new KerberosPrincipal(credentials.getClient().toString());
                ticket = new KerberosTicket(credentials.getEncoded(),
                        kerberosPrincipal,
                        new KerberosPrincipal(credentials.getServer().toString()),
                        credentials.getSessionKey().getBytes(),
                        credentials.getSessionKey().getEType(), credentials.getFlags(),
                        credentials.getAuthTime(), credentials.getStartTime(),
                        credentials.getEndTime(), credentials.getRenewTill(),
                        credentials.getClientAddresses());
            }
            // Type 0 always converts its service keys; type 2 does so only when no KeyTab was
            // loaded, that is on the password path. A missing key version number becomes 0.
            if ((keyTab == null && loginType == 2) || loginType == 0) {
                EncryptionKey[] serviceKeys = credentials.getServiceKeys();
                if (serviceKeys == null)
                    I18NException.throwFailedLoginException(strings[140]);
                keys = new KerberosKey[serviceKeys.length];
                for (int i = 0; i < serviceKeys.length; i++) {
                    Integer keyVersion = serviceKeys[i].getKeyVersionNumber();
                    keys[i] = new KerberosKey(kerberosPrincipal,
                            serviceKeys[i].getBytes(),
                            serviceKeys[i].getEType(),
                            (keyVersion != null) ? keyVersion.intValue() : 0);
                }
            }
            // Publishes the results for other modules; reset removes these entries again.
            if (storeState) {
                sharedState.put(SUBJECT_PRINCIPAL_KEY, kerberosPrincipal);
                if (keys != null)
                    sharedState.put(SUBJECT_KEYS_KEY, keys);
                if (ticket != null)
                    sharedState.put(SUBJECT_TICKET_KEY, ticket);
                if (kerberosPrincipal != null)
                    sharedState.put(SUBJECT_PRINCIPAL_KEY, kerberosPrincipal);
            }
        } catch (Exception exception) {
            // Any failure during conversion, including a null credentials object, surfaces as a
            // FailedLoginException carrying the exception text.
            I18NException.throwFailedLoginException(strings[135],
                    new String[] { exception.toString() });
        }
        // Replaces the configured name with the principal's full name, which includes the realm,
        // so the name stored in shared state is the one that actually authenticated.
        if (storePassword)
            clientName = kerberosPrincipal.getName();
        return true;
    }

    /**
     * Asks whether to use the default keytab; with no answer or on any handler failure it returns
     * strings[8], which loadKeytabOptions treats as a negative answer. Only a missing handler
     * escapes as an exception.
     */
    private String promptUseKeytab() throws LoginException, FailedLoginException {

        if (callbackHandler == null)
            throw new LoginException(strings[3]);
        try {
            PropertyResource propertyResource = PropertyResource
                    .getGeneralInstance();
            String prompt = propertyResource.getString(strings[150]);
            TextInputCallback textInputCallback = new DefaultKeytabTextInputCallback(
                    prompt);
            // Reuses the module's callback array, allocating a single slot only when there is
            // none.
            if (callbacks == null || callbacks.length == 0)
                callbacks = new Callback[1];
            callbacks[0] = textInputCallback;
            callbackHandler.handle(callbacks);
            String answer = textInputCallback.getText();
            if (answer != null)
                return answer;
            return strings[8];
        } catch (Exception exception) {
            return strings[8];
        }
    }

    /**
     * Asks for a keytab file name; returns null when the handler fails or gives no text, which
     * loadKeytabOptions treats as no keytab path.
     */
    private String promptKeytabFile() throws LoginException, FailedLoginException {

        if (callbackHandler == null)
            throw new LoginException(strings[3]);
        String answer = null;
        try {
            PropertyResource propertyResource = PropertyResource
                    .getGeneralInstance();
            String prompt = propertyResource.getString(strings[4]);
            TextInputCallback textInputCallback = new DefaultKeytabTextInputCallback(
                    prompt);
            if (callbacks == null || callbacks.length == 0)
                callbacks = new Callback[1];
            callbacks[0] = textInputCallback;
            callbackHandler.handle(callbacks);
            answer = textInputCallback.getText();
        } catch (Exception exception) {
        }
        return answer;
    }

    /**
     * Asks whether to use the default ticket cache; like promptUseKeytab it falls back to
     * strings[8], the value parsed as a negative answer.
     */
    private String promptCcacheName() throws LoginException, FailedLoginException {

        if (callbackHandler == null)
            throw new LoginException(strings[3]);
        try {
            PropertyResource propertyResource = PropertyResource
                    .getGeneralInstance();
            String prompt = propertyResource.getString(strings[9]);
            TextInputCallback textInputCallback = new DefaultCcacheTextInputCallback(
                    prompt);
            if (callbacks == null || callbacks.length == 0)
                callbacks = new Callback[1];
            callbacks[0] = textInputCallback;
            callbackHandler.handle(callbacks);
            String answer = textInputCallback.getText();
            if (answer != null)
                return answer;
            return strings[8];
        } catch (Exception exception) {
            return strings[8];
        }
    }

    /**
     * Asks for a cache location; returns null on handler failure or no text, leaving ccacheUrl
     * unset.
     */
    private String promptCcacheFile() throws LoginException, FailedLoginException {

        if (callbackHandler == null)
            throw new LoginException(strings[3]);
        String answer = null;
        try {

            PropertyResource propertyResource = PropertyResource
                    .getGeneralInstance();
            String prompt = propertyResource.getString(strings[19]);
            TextInputCallback textInputCallback = new CcacheFileTextInputCallback(
                    prompt);
            if (callbacks == null || callbacks.length == 0)
                callbacks = new Callback[1];
            callbacks[0] = textInputCallback;
            callbackHandler.handle(callbacks);
            answer = textInputCallback.getText();
        } catch (Exception exception) {
        }
        return answer;
    }

    @Override
    public boolean commit() throws LoginException {

        // A failed login leaves nothing to commit, so partial state is discarded before returning
        // false.
        if (!loginSucceeded) {
            reset();
            return false;
        }
        debug.out(Debug.CONFIG, strings[37] + kerberosPrincipal);
        try {
            // The subject is modified inside a privileged action so that this module's permissions
            // apply; a PrivilegedActionException is unwrapped so the caller sees the underlying
            // cause.
            AccessController.doPrivileged(new CommitAction(this));
        } catch (PrivilegedActionException privilegedActionException) {
            throw new LoginException(privilegedActionException.getException()
                    .toString());
        } catch (Exception exception) {
            throw new LoginException(exception.toString());
        }
        // Only reached when the action succeeded, so a failed commit leaves committed false and
        // abort simply resets.
        committed = true;
        return true;
    }

    @Override
    public boolean abort() throws LoginException {

        // After a commit, logout removes what was added to the subject; before it, resetting local
        // state is enough. Either way abort returns true.
        if (committed)
            logout();
        else
            reset();
        return true;
    }

    @Override
    public boolean logout() throws LoginException {

        boolean loggedOut = true;
        if (committed) {
            // The action runs only when something was committed; its result becomes logout's
            // return value, and reset runs in all cases.
            loggedOut = AccessController.doPrivileged(new LogoutAction(this));
        }
        reset();
        return loggedOut;
    }

    private void parseOptions(Map<String, ?> options) throws LoginException {

        // Unknown option names fail here, before any prompting or state changes.
        checkOptionKeys(options);
        String debugOption;
        // The same pattern repeats for every boolean option: strings[12] or strings[13] turn it
        // on, strings[8] or strings[14] turn it off, and any other value throws. Here the Debug
        // object itself is replaced with one that has all categories on or only OFF set.
        if ((debugOption = (String) options.get(strings[53])) != null) {
            if (debugOption.equalsIgnoreCase(strings[12])
                    || debugOption.equalsIgnoreCase(strings[13])) {
                BitSet b = new BitSet();
                b.set(Debug.ALL);
                debug = new Debug(b);
            } else if (debugOption.equalsIgnoreCase(strings[8])
                    || debugOption.equalsIgnoreCase(strings[14])) {
                BitSet b = new BitSet();
                b.set(Debug.OFF);
                debug = new Debug(b);
            } else
                I18NException.throwLoginException(strings[59],
                        new String[] { debugOption });
            if (debug.on(Debug.CONFIG))
                debug.out(Debug.CONFIG, strings[61] + debugOption);
        }
        String principalOption;
        // The option applies only when no system property already set the name.
        if ((principalOption = (String) options.get(strings[63])) != null
                && clientName == null) {
            clientName = principalOption;
            if (debug.on(Debug.CONFIG))
                debug.out(Debug.CONFIG, strings[65] + clientName);
        }
        String loginTypeOption;
        // strings[69] selects type 2, strings[71] type 1, and strings[73] or strings[75] type 0; a
        // missing option keeps the current type, which is 1 after reset.
        if ((loginTypeOption = (String) options.get(strings[67])) != null) {
            if (loginTypeOption.equalsIgnoreCase(strings[69]))
                loginType = 2;
            else if (loginTypeOption.equalsIgnoreCase(strings[71]))
                loginType = 1;
            else if (loginTypeOption.equalsIgnoreCase(strings[73])
                    || loginTypeOption.equalsIgnoreCase(strings[75]))
                loginType = 0;
            else
                I18NException.throwLoginException(strings[77],
                        new String[] { loginTypeOption });
            if (debug.on(Debug.CONFIG))
                debug.out(Debug.CONFIG, strings[79] + loginTypeName(loginType));
        } else if (debug.on(Debug.CONFIG))
            debug.out(Debug.CONFIG, strings[79] + loginTypeName(loginType) + strings[81]);
        // Must follow the login type, because whether the cache and keytab prompts appear depends
        // on it.
        loadCacheOptions(options);
        loadKeytabOptions(options);
        // A fresh KDCOptions per parse, so flags from an earlier login of this instance do not
        // carry over into the request options.
        kdcOptions = new KDCOptions();
        String forwardableOption;
        if ((forwardableOption = (String) options.get(strings[83])) != null) {
            if (forwardableOption.equalsIgnoreCase(strings[12])
                    || forwardableOption.equalsIgnoreCase(strings[13])) {
                forwardable = true;
                // Bit 1 of the KDC options corresponds to forwardable, as bit 8 does to renewable
                // and bit 3 to proxiable below.
                kdcOptions.set(1, true);
                if (debug.on(Debug.CONFIG))
                    debug.out(Debug.CONFIG, strings[85] + forwardable);
            } else if (forwardableOption.equalsIgnoreCase(strings[8])
                    || forwardableOption.equalsIgnoreCase(strings[14])) {
                if (debug.on(Debug.CONFIG))
                    debug.out(Debug.CONFIG, strings[50]);
            } else
                I18NException.throwLoginException(strings[52],
                        new String[] { forwardableOption });
        } else if (debug.on(Debug.CONFIG))
            debug.out(Debug.CONFIG, strings[85] + forwardable + strings[81]);
        String renewableOption;
        if ((renewableOption = (String) options.get(strings[55])) != null) {
            if (renewableOption.equalsIgnoreCase(strings[12])
                    || renewableOption.equalsIgnoreCase(strings[13])) {
                renewable = true;
                kdcOptions.set(8, true);
                if (debug.on(Debug.CONFIG))
                    debug.out(Debug.CONFIG, strings[57] + renewable);
            } else if (renewableOption.equalsIgnoreCase(strings[8])
                    || renewableOption.equalsIgnoreCase(strings[14])) {
                if (debug.on(Debug.CONFIG))
                    debug.out(Debug.CONFIG, strings[58]);
            } else
                I18NException.throwLoginException(strings[52],
                        new String[] { renewableOption });
        } else if (debug.on(Debug.CONFIG))
            debug.out(Debug.CONFIG, strings[57] + renewable + strings[81]);
        String proxiableOption;
        if ((proxiableOption = (String) options.get(strings[60])) != null) {
            if (proxiableOption.equalsIgnoreCase(strings[12])
                    || proxiableOption.equalsIgnoreCase(strings[13])) {
                proxiable = true;
                kdcOptions.set(3, true);
                if (debug.on(Debug.CONFIG))
                    debug.out(Debug.CONFIG, strings[62] + proxiable);
            } else if (proxiableOption.equalsIgnoreCase(strings[8])
                    || proxiableOption.equalsIgnoreCase(strings[14])) {
                if (debug.on(Debug.CONFIG))
                    debug.out(Debug.CONFIG, strings[64]);
            } else
                I18NException.throwLoginException(strings[66],
                        new String[] { proxiableOption });
        } else if (debug.on(Debug.CONFIG))
            debug.out(Debug.CONFIG, strings[62] + proxiable + strings[81]);
        String storePassOption;
        if ((storePassOption = (String) options.get(strings[68])) != null) {
            if (storePassOption.equalsIgnoreCase(strings[12])
                    || storePassOption.equalsIgnoreCase(strings[13])) {
                storePassword = true;
                if (debug.on(Debug.CONFIG))
                    debug.out(Debug.CONFIG, strings[70] + storePassword);
            } else if (storePassOption.equalsIgnoreCase(strings[8])
                    || storePassOption.equalsIgnoreCase(strings[14])) {
                if (debug.on(Debug.CONFIG))
                    debug.out(Debug.CONFIG, strings[72]);
            } else
                I18NException.throwLoginException(strings[74],
                        new String[] { storePassOption });
        } else
            debug.out(Debug.CONFIG, strings[70] + storePassword + strings[81]);
        String useFirstPassOption;
        if ((useFirstPassOption = (String) options.get(strings[76])) != null) {
            if (useFirstPassOption.equalsIgnoreCase(strings[12])
                    || useFirstPassOption.equalsIgnoreCase(strings[13])) {
                useFirstPass = true;
                debug.out(Debug.CONFIG, strings[78] + useFirstPass);
            } else if (useFirstPassOption.equalsIgnoreCase(strings[8])
                    || useFirstPassOption.equalsIgnoreCase(strings[14]))
                debug.out(Debug.CONFIG, strings[80]);
            else
                I18NException.throwLoginException(strings[82],
                        new String[] { useFirstPassOption });
        } else
            debug.out(Debug.CONFIG, strings[78] + useFirstPass + strings[81]);
        String displayInfoOption;
        if ((displayInfoOption = (String) options.get(strings[84])) != null) {
            if (displayInfoOption.equalsIgnoreCase(strings[12])
                    || displayInfoOption.equalsIgnoreCase(strings[13])) {
                displayInfo = true;
                debug.out(Debug.CONFIG, strings[49] + displayInfo);
            } else if (displayInfoOption.equalsIgnoreCase(strings[8])
                    || displayInfoOption.equalsIgnoreCase(strings[14]))
                debug.out(Debug.CONFIG, strings[51]);
            else
                I18NException.throwLoginException(strings[54],
                        new String[] { displayInfoOption });
        } else
            debug.out(Debug.CONFIG, strings[49] + displayInfo + strings[81]);
        // Validation needs every flag and both sources settled, and it also opens the cache
        // stream, so it runs after all options are read.
        validateOptions();
        // Computed after validation so it reflects the final cache and keytab settings.
        useDefaultCreds = isNoCredentialSource();
        debug.out(Debug.CONFIG, strings[56]
                + (useDefaultCreds ? strings[13] : strings[14]));
    }

    private void loadCacheOptions(Map<String, ?> options) throws LoginException {

        // For types 0 and 1 a missing or blank default-cache option leads to a prompt, and the
        // answer is parsed exactly like an option value; a missing handler is caught as Throwable
        // and treated as strings[8]. Type 2 never prompts here.
        String defaultCacheOption = (String) options.get(strings[15]);
        if ((defaultCacheOption == null || "".equals(defaultCacheOption.trim())) && (loginType == 1 || loginType == 0)) {
            String answer = strings[8];
            try {
                answer = promptCcacheName();
            } catch (Throwable throwable) {
                answer = strings[8];
            }
            if (answer != null)
                defaultCacheOption = answer;
        }
        // A blank result means no default cache, without an error.
        if (defaultCacheOption == null || "".equals(defaultCacheOption.trim())) {
            useDefaultCache = false;
            if (debug.on(Debug.CONFIG))
                debug.out(Debug.CONFIG, strings[18]);
        } else {
            if (defaultCacheOption.equalsIgnoreCase(strings[12])
                    || defaultCacheOption.equalsIgnoreCase(strings[13]))
                useDefaultCache = true;
            else if (defaultCacheOption.equalsIgnoreCase(strings[8])
                    || defaultCacheOption.equalsIgnoreCase(strings[14]))
                useDefaultCache = false;
            else
                I18NException.throwLoginException(strings[16],
                        new String[] { defaultCacheOption });
            if (debug.on(Debug.CONFIG))
                debug.out(Debug.CONFIG, strings[17] + useDefaultCache);
        }
        // The cache location is prompted for only when the default cache is off, no location was
        // given and the type can use a cache; for example type 1 with neither option and a handler
        // that answers nothing leaves ccacheUrl null.
        String cacheOption = (String) options.get(strings[10]);
        if (!useDefaultCache && (cacheOption == null || "".equals(cacheOption.trim())) && (loginType == 1 || loginType == 0)) {
            String answer = null;
            try {
                answer = promptCcacheFile();
            } catch (Throwable throwable) {
            }
            if (answer != null)
                cacheOption = answer;
        }
        // Blank values collapse to null so later checks need test only for null.
        ccacheUrl = (cacheOption == null || "".equals(cacheOption.trim())) ? null : cacheOption;
        if (debug.on(Debug.CONFIG))
            debug.out(Debug.CONFIG, strings[11] + ccacheUrl);
    }

    private void loadKeytabOptions(Map<String, ?> options) throws LoginException {

        // Mirrors loadCacheOptions for keytabs, prompting only for types 0 and 2.
        String useKeytabOption = (String) options.get(strings[20]);
        if ((useKeytabOption == null || "".equals(useKeytabOption.trim())) && (loginType == 2 || loginType == 0)) {
            useKeytabOption = strings[8];
            try {
                useKeytabOption = promptUseKeytab();
            } catch (Throwable throwable) {
                useKeytabOption = strings[8];
            }
        }
        if (useKeytabOption == null || "".equals(useKeytabOption.trim())) {
            useKeytab = false;
            if (debug.on(Debug.CONFIG))
                debug.out(Debug.CONFIG, strings[23]);
        } else {
            if (useKeytabOption.equalsIgnoreCase(strings[12])
                    || useKeytabOption.equalsIgnoreCase(strings[13]))
                useKeytab = true;
            else if (useKeytabOption.equalsIgnoreCase(strings[8])
                    || useKeytabOption.equalsIgnoreCase(strings[14]))
                useKeytab = false;
            else
                I18NException.throwLoginException(strings[21],
                        new String[] { useKeytabOption });
            if (debug.on(Debug.CONFIG))
                debug.out(Debug.CONFIG, strings[22] + useKeytab);
        }
        String keytabOption = (String) options.get(strings[24]);

        // The configured path is passed through the keytab library's normalize before the blank
        // check; prompted paths are used as entered.
        if (keytabOption != null)
            keytabOption = com.ibm.security.krb5.internal.ktab.KeyTab.normalize(keytabOption);
        // A file name is prompted for only when the default keytab is off and no path was given.
        if (!useKeytab && (keytabOption == null || "".equals(keytabOption.trim()))
                && (loginType == 2 || loginType == 0))
            try {
                keytabOption = promptKeytabFile();
            } catch (Throwable throwable) {
            }

        // Blank becomes null, which isNoCredentialSource and acquireFromKeytab read as no keytab
        // path.
        keytabPath = (keytabOption == null || "".equals(keytabOption.trim())) ? null : keytabOption;
        if (debug.on(Debug.CONFIG))
            debug.out(Debug.CONFIG, strings[25] + keytabPath);
    }

    private void checkOptionKeys(Map<String, ?> options) throws LoginException {

        // A null key set is accepted as no options at all.
        Set<String> set = options.keySet();
        if (set == null)
            return;
        String option = null;
        Iterator<String> i = set.iterator();
        while (i.hasNext()) {
            try {
                // Iteration failures and unknown names both become a LoginException that names the
                // problem.
                option = i.next();
            } catch (Exception exception) {
                I18NException.throwLoginException(strings[38],
                        new String[] { exception.toString() });
            }
            if (!knownOptions.containsKey(option))
                I18NException.throwLoginException(strings[39],
                        new String[] { option });
        }
    }

    /**
     * Returns the instance to its freshly constructed state except for the flags read in
     * initialize and the boolean options that parseOptions only ever sets to true.
     */
    private void reset() {

        clearPassword();
        // Key and ticket destroy failures are ignored so the rest of the cleanup still runs;
        // matching shared-state entries are removed only when this module held keys or a ticket.
        if (keys != null) {
            try {
                for (int i = 0; i < keys.length; i++) {
                    keys[i].destroy();
                    keys[i] = null;
                }
            } catch (Exception exception) {
            }
            keys = null;
            if (sharedState != null && sharedState.containsKey(SUBJECT_KEYS_KEY))
                sharedState.remove(SUBJECT_KEYS_KEY);
        }
        if (ticket != null) {
            try {
                ticket.destroy();
            } catch (Exception exception) {
            }
            ticket = null;
            if (sharedState != null && sharedState.containsKey(SUBJECT_TICKET_KEY))
                sharedState.remove(SUBJECT_TICKET_KEY);
        }
        // The published principal entry is removed whether or not this module created it.
        if (sharedState != null && sharedState.containsKey(SUBJECT_PRINCIPAL_KEY))
            sharedState.remove(SUBJECT_PRINCIPAL_KEY);
        if (callbacks != null) {
            Arrays.fill(callbacks, null);
            callbacks = null;
        }
        loginType = 1;
        kerberosPrincipal = null;
        clientName = null;
        kdcOptions = null;
        ccacheUrl = null;
        keytabPath = null;
        useKeytab = false;
        useDefaultCache = false;
        useDefaultCreds = true;
        // Closes the stream opened in validateOptions; close errors are ignored because the
        // reference is dropped anyway.
        if (ccacheStream != null) {
            try {
                ccacheStream.close();
            } catch (IOException exception) {
            }
        }
        ccacheStream = null;
    }

    /**
     * Returns true when the login type's own source has neither an explicit location nor the
     * default flag: type 1 checks the cache, types 0 and 2 check the keytab. For example type 0
     * with no keytab options gives true, so keys are derived from the password even if a cache is
     * configured.
     */
    private boolean isNoCredentialSource() throws LoginException {

        boolean noSource = false;
        switch (loginType) {
            case 1:
                if (ccacheUrl == null && !useDefaultCache)
                    noSource = true;
                break;
            case 2:
                if (keytabPath == null && !useKeytab)
                    noSource = true;
                break;
            case 0:
                if (keytabPath == null && !useKeytab)
                    noSource = true;
                break;
            default:
                I18NException.throwLoginException(strings[48],
                        new Integer[] { Integer.valueOf(loginType) });
                break;
        }
        return noSource;
    }

    private void validateOptions() throws LoginException {

        // Enforces the option combinations: cache plus keytab only for type 0, no keytab for type
        // 1, no cache for type 2, an explicit cache path and the default cache are mutually
        // exclusive, ticket renewal needs some cache, and an explicit keytab path and the default
        // keytab are mutually exclusive.
        if (loginType != 0 && (ccacheUrl != null || useDefaultCache) && (keytabPath != null || useKeytab))
            I18NException.throwLoginException(strings[88]);
        if (loginType == 1) {
            if (keytabPath != null || useKeytab)
                I18NException.throwLoginException(strings[90]);
        } else if (loginType == 2 && (ccacheUrl != null || useDefaultCache))
            I18NException.throwLoginException(strings[91]);
        if (ccacheUrl != null && useDefaultCache)
            I18NException.throwLoginException(strings[92]);
        if (ccacheUrl == null && renewTicket && !useDefaultCache)
            I18NException.throwLoginException(strings[93]);

        if (keytabPath != null && useKeytab)
            I18NException.throwLoginException(strings[94]);

        // The ticket flags apply only to a freshly requested ticket, so they are rejected together
        // with a cache source and for type 2, which requests no ticket.
        if (forwardable || proxiable || renewable) {
            if (ccacheUrl != null || useDefaultCache)
                I18NException.throwLoginException(strings[95]);
            if (loginType == 2)
                I18NException.throwLoginException(strings[96],
                        new String[] { describeLoginType(loginType) });
        }

        // useFirstPass requires that no cache or keytab source be configured.
        if (useFirstPass && (ccacheUrl != null || keytabPath != null || useDefaultCache || useKeytab))
            I18NException.throwLoginException(strings[86]);
        if (ccacheUrl != null)
            try {
                // The location must be a URL; a value without a scheme, such as a bare file path,
                // raises MalformedURLException and login fails. The stream stays open until reset.
                ccacheStream = (new URL(ccacheUrl)).openStream();
            } catch (MalformedURLException malformedURLException) {
                I18NException.throwLoginException(strings[87],
                        new String[] { ccacheUrl,
                                malformedURLException.toString() });
            } catch (IOException iOException) {
                I18NException.throwLoginException(strings[89],
                        new String[] { ccacheUrl, iOException.toString() });
            }
    }

    private Credentials acquireViaAsReq() throws LoginException,
            FailedLoginException {

        // Ensures principalName and password are set, prompting if needed.
        promptCredentials();
        KrbAsReqBuilder asReqBuilder = null;
        Credentials credentials = null;
        try {
            debug.out(Debug.CONFIG, strings[102] + principalName);

            // The target is the ticket-granting principal built from strings[106] and the client's
            // realm, so a principal without a realm cannot continue.
            String realmString = principalName.getRealmString();
            if (realmString == null)
                throw new LoginException(strings[104] + principalName);
            PrincipalName targetName = new PrincipalName(strings[106] + realmString);
            // An empty password is rejected before any KDC traffic.
            if (password == null || password.length == 0)
                I18NException.throwFailedLoginException(strings[100]);
            debug.out(Debug.CONFIG, strings[101] + principalName);
            asReqBuilder = new KrbAsReqBuilder(principalName, password);
            asReqBuilder.setOptions(this.kdcOptions);
            asReqBuilder.setTarget(targetName);
            // The builder is destroyed after use on success.
            credentials = asReqBuilder.action().getCreds();
            asReqBuilder.destroy();
        } catch (KrbException krbException) {
            if (debug.on(Debug.CONFIG))
                krbException.printStackTrace();
            // Kerberos and other failures are both reported as FailedLoginException with the
            // exception text; the stack trace is printed only when debug is on.
            I18NException.throwFailedLoginException(strings[103],
                    new String[] { krbException.toString() });
        } catch (Exception exception) {
            if (debug.on(Debug.CONFIG))
                exception.printStackTrace();
            I18NException.throwFailedLoginException(strings[103],
                    new String[] { exception.toString() });
        }
        debug.out(Debug.CONFIG, strings[105]);
        return credentials;
    }

    /**
     * Requests a fresh TGT for the client of keys already loaded for type 0, authenticating with
     * the password when one is held and otherwise with the loaded KeyTab.
     */
    private Credentials acquireCredsForEtypes(Credentials preloadedCreds)
            throws LoginException, FailedLoginException {

        KrbAsReqBuilder builder = null;
        Credentials credentials = null;
        try {
            PrincipalName principal = preloadedCreds.getClient();
            String realm = principal.getRealmString();
            // A principal without a realm cannot name its ticket-granting service, so login fails
            // here.
            if (realm == null)
                I18NException.throwFailedLoginException(strings[117],
                        new String[] { principal.toString() });

            PrincipalName krbtgt = new PrincipalName(strings[106] + realm);
            // The realm is set explicitly on the target principal as well as being part of its
            // name.
            krbtgt.setRealm(realm);

            debug.out(Debug.CONFIG, strings[102] + principal);

            EncryptionKey[] serviceKeys = preloadedCreds.getServiceKeys();
            // No keys means there is nothing to authenticate with.
            if (serviceKeys == null || serviceKeys.length == 0)
                I18NException.throwFailedLoginException(strings[118]);

            Vector<Integer> vEtypes = new Vector<Integer>(serviceKeys.length);

            for (int ii = 0; ii < serviceKeys.length; ii++) {
                Integer eTypeInt = Integer.valueOf(serviceKeys[ii].getEType());
                if (vEtypes.indexOf(eTypeInt) == -1)
                    vEtypes.add(eTypeInt);
            }

            Integer[] eTypes = vEtypes.toArray(new Integer[0]);
            int[] retval = new int[eTypes.length];
            for (int i = 0; i < retval.length; i++) {
                retval[i] = eTypes[i].intValue();
            }

            if (null != password) {
                builder = new KrbAsReqBuilder(principalName, password);
            } else {
                builder = new KrbAsReqBuilder(principalName, keyTab);
            }
            builder.setOptions(this.kdcOptions);
            builder.setTarget(krbtgt);
            credentials = builder.action().getCreds();
            builder.destroy();

            // A null result from the builder is treated as a failed login rather than returned.
            if (credentials == null) {
                I18NException.throwFailedLoginException(strings[103]);
            }
            debug.out(Debug.CONFIG, strings[105]);
            return credentials;
        } catch (FailedLoginException fle) {
            throw fle;
        } catch (KrbException krbException) {
            I18NException.throwFailedLoginException(strings[103],
                    new String[] { krbException.toString() });
        } catch (Exception exception) {
            I18NException.throwFailedLoginException(strings[103],
                    new String[] { exception.toString() });
        }
        return null;
    }

    private Credentials acquireFromCache() throws FailedLoginException,
            LoginException {

        debug.out(Debug.CONFIG, strings[124] + clientName);

        // Prompts only when no explicit source was set; for type 1 with no cache this collects the
        // name and password that acquireViaAsReq then reuses without asking again.
        promptCredentials();

        Credentials credentials = null;
        try {
            PrincipalName clientPrincipal = null;
            // A blank name means any client is accepted from the cache.
            if (clientName != null && !"".equals(clientName.trim())) {
                clientPrincipal = new PrincipalName(clientName);
            }
            // With no cache source configured this block is skipped and null is returned.
            if (useDefaultCache || ccacheUrl != null) {
                if (useDefaultCache) {
                    String ccacheName = null;
                    String envValue = System.getenv(strings[128]);
                    // When the environment variable strings[128] starts with the five-character
                    // prefix strings[126] (ignoring case), the rest of the value is passed as the
                    // cache name; otherwise the name passed is null.
                    if (envValue != null && envValue.length() >= 5
                            && envValue.substring(0, 5).
                                    equalsIgnoreCase(strings[126])) {
                        ccacheName = envValue.substring(strings[126].length());
                        debug.out(Debug.CONFIG, strings[130] + ccacheName + strings[132]);
                    }
                    credentials = Credentials.acquireTGTFromCache(
                            clientPrincipal, ccacheName);
                } else if (ccacheUrl != null) {
                    // Read errors on the configured stream are logged and leave credentials null
                    // so the native fallback below is tried.
                    try {
                        credentials = Credentials.acquireTGTFromCache(
                                clientPrincipal, ccacheStream);
                    } catch (IOException ioException) {
                        debug.out(Debug.CONFIG, strings[133] + ccacheStream.toString());
                    } catch (Exception exception) {
                        debug.out(Debug.CONFIG, strings[133] + ccacheStream.toString());
                    }
                }
                // Falls back to the platform's default native credentials, but drops them when
                // their client differs from the requested principal.
                if (credentials == null) {
                    debug.out(Debug.CONFIG, strings[120]);
                    credentials = Credentials.getDefaultNativeCreds();
                    if (credentials != null) {
                        PrincipalName ticketClient = credentials.getClient();
                        if (clientPrincipal != null &&
                                !ticketClient.equals(clientPrincipal)) {
                            credentials = null;
                            debug.out(Debug.CONFIG, strings[121] + ticketClient +
                                    strings[122] + clientPrincipal + strings[123]);
                        }
                    }
                }
            }
            // Expired credentials are renewed when renewTicket is set, otherwise discarded; a
            // failed renewal also yields null.
            if (credentials != null && !isNotExpired(credentials)) {
                if (renewTicket) {
                    credentials = renewCredentials(credentials);
                } else {
                    credentials = null;
                    if (debug.on(Debug.CONFIG))
                        debug.out(Debug.CONFIG, strings[125]);
                }
            }
            if (debug.on(Debug.CONFIG))
                if (credentials != null)
                    debug.out(Debug.CONFIG, strings[127]);
                else if (clientName != null)
                    debug.out(Debug.CONFIG, strings[129] + clientName);
                else
                    debug.out(Debug.CONFIG, strings[131]);
            return credentials;
        } catch (KrbException krbException) {
            I18NException.throwFailedLoginException(strings[103],
                    new String[] { krbException.toString() });
        } catch (Exception exception) {
            I18NException.throwFailedLoginException(strings[103],
                    new String[] { exception.toString() });
        }
        return null;
    }

    private Credentials acquireFromKeytab(int acquireType, boolean fallback)
            throws LoginException {

        Credentials acquired = null;
        // fallback is useDefaultCreds, which is true when no keytab source is configured, so there
        // is nothing to read and the caller derives keys from the password instead.
        if (fallback) {
            return null;
        }
        // A keytab lookup needs an explicit principal name, because this path never prompts.
        if (clientName == null || "".equals(clientName.trim())) {
            I18NException.throwFailedLoginException(strings[149]);
        }
        debug.out(Debug.CONFIG, strings[141] + clientName);
        int nameType = KerberosPrincipal.KRB_NT_PRINCIPAL;
        try {
            // Uses the plain principal name type, unlike promptCredentials, which uses the
            // host-service type for login types 0 and 2.
            principalName = new PrincipalName(clientName, nameType);
        } catch (RealmException realmException) {
            I18NException.throwLoginException(strings[27]);
        }
        // An existing principal from an earlier step is kept.
        if (kerberosPrincipal == null) {
            kerberosPrincipal = new KerberosPrincipal(clientName, nameType);
        }
        try {
            // An explicit path wins over the default keytab; when neither applies keyTab stays
            // unchanged and this returns null.
            if (keytabPath != null && !"".equals(keytabPath))
                keyTab = KeyTab.getInstance(new File(keytabPath));
            else if (useKeytab)
                keyTab = KeyTab.getInstance();
            if (keyTab != null) {
                // Type 0 turns the keytab entries into Credentials; no entries clears keyTab and
                // returns null, so establishTicket treats the login as unsuccessful.
                if (acquireType != 2) {
                    EncryptionKey[] lookedupKeys = Krb5Util.keysFromJavaxKeyTab(keyTab, principalName);
                    if (lookedupKeys == null || lookedupKeys.length == 0) {
                        keyTab = null;
                        if (debug.on(Debug.CONFIG)) {
                            System.out.println(strings[142] + principalName + strings[143] + ((keytabPath == null) ? strings[144] : keytabPath));
                        }
                    } else {
                        acquired = new Credentials(principalName, lookedupKeys);
                    }
                } else {
                    // Type 2 only checks that keys exist and keeps the KeyTab itself as its
                    // result, so null is returned even on success.
                    KerberosKey[] lookedupKeys = keyTab.getKeys(kerberosPrincipal);
                    if (lookedupKeys == null || lookedupKeys.length == 0) {
                        debug.out(Debug.CONFIG, strings[145] + clientName);
                        I18NException.throwFailedLoginException(strings[146],
                                new String[] { clientName });
                    }
                }
            }
            if (debug.on(Debug.CONFIG))
                if (acquired != null) {
                    debug.out(Debug.CONFIG, strings[147]);
                } else if (clientName != null) {
                    debug.out(Debug.CONFIG, strings[145] + clientName);
                } else {
                    debug.out(Debug.CONFIG, strings[148]);
                }
            return acquired;
        } catch (Exception exception) {
            exception.printStackTrace();
            I18NException.throwFailedLoginException(strings[103], new String[] { exception.toString() });
        }
        return null;
    }

    private Credentials acquireFromPassword() throws LoginException {

        // Ensures principalName and password are available, prompting when needed.
        promptCredentials();
        debug.out(Debug.CONFIG, strings[0] + principalName);

        Credentials credentials = null;
        try {
            // One key is derived per default encryption type configured under strings[1], each
            // salted from the principal; for example three configured types give three keys. When
            // none are configured, a single key of the library's default type is built.
            int[] etypes = Config.getInstance().defaultEtype(strings[1]);
            if (etypes == null || etypes.length == 0) {
                EncryptionKey key = new EncryptionKey(String.valueOf(password),
                        principalName.getSalt());
                credentials = new Credentials(principalName, key);
            } else {
                EncryptionKey[] passwordKeys = new EncryptionKey[etypes.length];
                for (int i = 0; i < passwordKeys.length; i++)
                    passwordKeys[i] = new EncryptionKey(String.valueOf(password),
                            principalName.getSalt(), etypes[i]);
                credentials = new Credentials(principalName, passwordKeys);
            }
        } catch (Exception exception) {
            // Any failure while deriving keys aborts login with the exception text.
            I18NException.throwLoginException(strings[2], new String[] { exception.toString() });
        }

        return credentials;
    }

    /**
     * Returns renewed credentials, or null when they are not renewable, past their renew-till
     * time, or the renewal fails; errors are only logged, so the caller simply sees no usable
     * ticket.
     */
    private Credentials renewCredentials(Credentials credentialsToRenew) {

        Credentials renewedCredentials;
        try {
            if (!credentialsToRenew.isRenewable()) {
                // Both checks throw inside the try and so end up in the catch below, producing
                // null.
                I18NException.throwFailedLoginException(strings[6]);
            }
            if (System.currentTimeMillis() > credentialsToRenew.getRenewTill().getTime()) {
                I18NException.throwFailedLoginException(strings[6]);
            }
            renewedCredentials = credentialsToRenew.renew();
            if (debug.on(Debug.CONFIG)) {
                debug.out(Debug.CONFIG, strings[7]);
            }
        } catch (Exception exception) {
            renewedCredentials = null;
            if (debug.on(Debug.CONFIG)) {
                debug.out(Debug.CONFIG, strings[5] + exception.getMessage());
            }
        }
        return renewedCredentials;
    }

    /**
     * Credentials without an end time count as valid, and an end time equal to the current
     * millisecond still counts as not expired.
     */
    private boolean isNotExpired(Credentials credentials) {

        boolean retval = true;
        Date expiration = credentials.getEndTime();
        if (expiration != null) {
            retval = (System.currentTimeMillis() <= expiration.getTime());
        }
        return retval;
    }

    private void promptCredentials()
            throws LoginException {

        boolean promptName = (clientName == null);
        boolean promptPswd = (password == null);
        // With an explicit cache or keytab source nothing is prompted for and principalName is not
        // built here.
        if (!useDefaultCreds) {
            debug.out(Debug.CONFIG, strings[33]);
            return;
        }
        // Without a handler the principal is still resolved when nothing has to be prompted for.
        if ((promptName || promptPswd) && callbackHandler == null) {
            throw new LoginException(strings[35]
                    + ((clientName == null) ? strings[36] : " ") + strings[26]);
        }
        // A local one-slot array is used for every prompt, separate from the callbacks field.
        TextOutputCallback infoCallback = null;
        PasswordCallback pwCallback = null;
        Callback[] callbacks = new Callback[1];
        // The optional information message is best effort; a handler failure is only logged.
        if (displayInfo) {
            try {
                infoCallback = new TextOutputCallback(
                        TextOutputCallback.INFORMATION, strings[28]);
                callbacks[0] = infoCallback;
                callbackHandler.handle(callbacks);
            } catch (Exception exception) {
                debug.out(Debug.CONFIG, strings[29] + exception);
            }
        }
        try {
            // The user is asked for a name only when none came from a property, option or shared
            // state.
            if (promptName) {
                String promptText = PropertyResource.getGeneralInstance()
                        .getString(strings[30]);
                NameCallback nameCallback = new NameCallback(promptText);
                callbacks[0] = nameCallback;
                callbackHandler.handle(callbacks);
                clientName = nameCallback.getName();
            }
            if (clientName != null) {
                // Login type 1 uses the plain principal name type; types 0 and 2 use the
                // host-service type.
                int princNameType = KerberosPrincipal.KRB_NT_SRV_HST;
                if (loginType == 1) {
                    princNameType = KerberosPrincipal.KRB_NT_PRINCIPAL;
                }
                principalName = new PrincipalName(clientName, princNameType);
                kerberosPrincipal = new KerberosPrincipal(clientName, princNameType);
            } else {
                I18NException.throwLoginException(strings[31]);
            }
            if (principalName == null) {
                I18NException.throwLoginException(strings[27]);
            }
            // A password is needed only when none is held yet and no cache is configured.
            // Principals longer than 40 characters get the strings[32] prompt and shorter ones
            // strings[34]; a 45-character name takes the first.
            if (password == null && ccacheUrl == null && !useDefaultCache) {
                String promptText = null;
                String principalDescription = principalName.toString();
                if (principalDescription.length() > 40) {
                    promptText = PropertyResource.getGeneralInstance()
                            .getFormattedString(strings[32],
                                    new String[] { principalDescription });
                } else {
                    promptText = PropertyResource.getGeneralInstance()
                            .getFormattedString(strings[34],
                                    new String[] { principalDescription });
                }
                pwCallback = new PasswordCallback(promptText, false);
                callbacks[0] = pwCallback;
                callbackHandler.handle(callbacks);
                char[] pwCharArray = pwCallback.getPassword();
                // An empty or null answer leaves password null, which acquireViaAsReq later
                // rejects.
                if (pwCharArray != null && pwCharArray.length > 0) {
                    // The password is copied into a module-owned array before the finally block
                    // clears the callback's copy.
                    password = new char[pwCharArray.length];
                    System.arraycopy(pwCharArray, 0, password, 0, pwCharArray.length);
                }
            }
        } catch (LoginException loginException) {
            throw loginException;
        } catch (Exception exception) {
            throw new LoginException(exception.toString());
        } finally {
            if (pwCallback != null) {
                pwCallback.clearPassword();
            }
        }
    }

    /**
     * Returns the localized name of a login type for error messages; an unknown type is formatted
     * into the strings[42] message with its number.
     */
    private String describeLoginType(int loginType) {

        PropertyResource resource = PropertyResource.getGeneralInstance();
        switch (loginType) {
            case 2:
                return resource.getString(strings[40]);
            case 1:
                return resource.getString(strings[43]);
            case 0:
                return resource.getString(strings[41]);
        }
        return resource.getFormattedString(strings[42],
                new Integer[] { Integer.valueOf(loginType) });
    }

    /**
     * Label used in debug output; an unknown type becomes strings[46] followed by the number, so 5
     * gives strings[46] + "5".
     */
    private String loginTypeName(int loginType) {

        switch (loginType) {
            case 2:
                return strings[44];
            case 1:
                return strings[47];
            case 0:
                return strings[45];
        }
        return strings[46] + loginType;
    }

    /**
     * These package-level static accessors return the module's live objects, not copies, so a
     * caller that destroys them also changes what reset later sees.
     */
    static KerberosPrincipal getKerberosPrincipal(Krb5LoginModule mod) {

        return mod.kerberosPrincipal;
    }

    static Subject getSubject(Krb5LoginModule mod) {

        return mod.subject;
    }

    static Debug getDebug(Krb5LoginModule mod) {

        return mod.debug;
    }

    static KerberosTicket getTicket(Krb5LoginModule mod) {

        return mod.ticket;
    }

    static KeyTab getKeyTab(Krb5LoginModule mod) {

        return mod.keyTab;
    }

    static KerberosKey[] getKeys(Krb5LoginModule mod) {

        return mod.keys;
    }
}
