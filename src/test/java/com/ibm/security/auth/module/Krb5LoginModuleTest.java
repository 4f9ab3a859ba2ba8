/*
 * Drives Krb5LoginModule both through a JAAS LoginContext and by direct calls, using a
 * configuration built in memory and a callback handler that refuses every callback. Alone and
 * REQUIRED, the module's failed login must make the context throw, and logout must still complete.
 * As OPTIONAL beside AcceptingModule, the context's login succeeds, so JAAS calls commit and later
 * logout on the Kerberos module even though its own login failed, and the subject must end with no
 * principals or private credentials. Called directly without a login, commit must report false
 * while abort and logout report true.
 */
package com.ibm.security.auth.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.junit.Test;

public class Krb5LoginModuleTest {

    /**
     * Refusing the first callback means any module that asks for a name or password fails at once
     * instead of waiting for input.
     */
    private static final CallbackHandler HANDLER = callbacks -> {
        throw new UnsupportedCallbackException(callbacks[0]);
    };

    /** A module that logs in, so that JAAS commits and logs out the modules beside it. */
    public static final class AcceptingModule implements LoginModule {

        @Override
        public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState,
                Map<String, ?> options) {
        }

        /**
         * Returning true gives JAAS one successful OPTIONAL module, which with no REQUIRED module
         * is enough for the whole login to succeed and for commit to be called on every module.
         */
        @Override
        public boolean login() {
            return true;
        }

        @Override
        public boolean commit() {
            return true;
        }

        @Override
        public boolean abort() {
            return true;
        }

        @Override
        public boolean logout() {
            return true;
        }
    }

    /**
     * The returned configuration ignores the application name, so "krb5" below needs no real
     * entry; both modules get empty options, and the accepting module is listed after the Kerberos
     * one when requested.
     */
    private static Configuration configuration(LoginModuleControlFlag flag, boolean withAccepting) {
        AppConfigurationEntry krb5 = new AppConfigurationEntry(Krb5LoginModule.class.getName(), flag,
                Collections.<String, Object>emptyMap());
        AppConfigurationEntry accepting = new AppConfigurationEntry(AcceptingModule.class.getName(),
                LoginModuleControlFlag.OPTIONAL, Collections.<String, Object>emptyMap());
        return new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return withAccepting ? new AppConfigurationEntry[] { krb5, accepting }
                        : new AppConfigurationEntry[] { krb5 };
            }
        };
    }

    @Test
    public void jaasAbortsAFailedLoginAndCommitsAndLogsOutBesideAnotherModule() throws Exception {
        Subject subject = new Subject();
        // REQUIRED makes the failure of the only module fail the whole login.
        LoginContext alone = new LoginContext("krb5", subject, HANDLER,
                configuration(LoginModuleControlFlag.REQUIRED, false));
        try {
            alone.login();
            fail("login succeeded");
        } catch (LoginException expected) {
            // the module's login fails at its blank property name, and JAAS aborts it
            assertTrue(expected.getMessage().contains(Krb5LoginModule.class.getName() + ".login"));
        }
        // Logging out after a failed login must not throw.
        alone.logout();

        LoginContext beside = new LoginContext("krb5", subject, HANDLER,
                configuration(LoginModuleControlFlag.OPTIONAL, true));
        // Succeeds only because of AcceptingModule; the Kerberos module's commit and logout still
        // run against the same subject used above.
        beside.login();
        beside.logout();
        assertTrue(subject.getPrincipals().isEmpty());
        assertTrue(subject.getPrivateCredentials().isEmpty());
    }

    @Test
    public void withoutASuccessfulLoginNothingIsCommittedAndAbortAndLogoutSucceed() throws Exception {
        Krb5LoginModule module = new Krb5LoginModule();
        Subject subject = new Subject();
        // Empty shared state and options, and no call to login, so commit has nothing to add to
        // the subject.
        module.initialize(subject, HANDLER, new HashMap<String, Object>(), new HashMap<String, Object>());

        assertFalse(module.commit());
        assertTrue(module.abort());
        assertTrue(module.logout());
        assertTrue(subject.getPrincipals().isEmpty());
    }
}
