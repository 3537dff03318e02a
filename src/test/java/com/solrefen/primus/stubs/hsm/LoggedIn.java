package com.solrefen.primus.stubs.hsm;

import com.solrefen.primus.jce.PrimusConfiguration;
import com.solrefen.primus.jce.PrimusLogin;

import java.security.Provider;
import java.security.Security;
import java.util.Properties;

/** The job tests' start and end: a stand-in on a free port with one user, the provider added, pointed at it and logged in. */
final class LoggedIn {

    private LoggedIn() {
    }

    static HsmStandIn start(Provider p, String user, String password) throws Exception {
        Properties props = new Properties();
        props.setProperty("user." + user, password);
        props.setProperty("verbose", System.getProperty("standin.verbose", "false"));
        HsmStandIn hsm = HsmStandIn.start(0, props);
        Security.addProvider(p);
        PrimusConfiguration.setHsmHostAndPortAndUser("127.0.0.1", hsm.getPort(), user);
        PrimusLogin.login(user, password.toCharArray());
        return hsm;
    }

    static void stop(HsmStandIn hsm, Provider p) {
        try {
            PrimusLogin.logout();
        } finally {
            Security.removeProvider(p.getName());
            hsm.close();
        }
    }
}
