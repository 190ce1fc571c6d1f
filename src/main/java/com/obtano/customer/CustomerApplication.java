/*
 * Application-wide state that every activity reaches through getApplication(). onCreate builds a
 * single HTTP client in no-async-task mode, and that same instance is handed out as the default
 * client. The TCP service stays null until some other code calls setPassengerTcpService. Login
 * state is read and written under the application lock; the later-show-login flag has no such
 * lock.
 */
package com.obtano.customer;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.util.remote.http.client.SimpleHttpClient;

import com.obtano.customer.common.service.PassengerTcpService;
import com.obtano.customer.endpoint.CustomerSimpleHttpClient;

public class CustomerApplication extends ExpandApplication{

    private CustomerSimpleHttpClient customerSimpleHttpClient;
    private PassengerTcpService passengerTcpService;
    private boolean logon;
    private boolean laterShowLogin;

    @Override
    public void onCreate() {
        super.onCreate();
        customerSimpleHttpClient = new CustomerSimpleHttpClient(this, SimpleHttpClient.Mode.NO_ASYNC_TASK);
        // Both flags start false on every process start, so login state does not survive a process
        // restart.
        logon = false;
        laterShowLogin=false;
    }

    @Override
    public SimpleHttpClient getDefaultSimpleHttpClient() {
        return customerSimpleHttpClient;
    }

    public PassengerTcpService getPassengerTcpService() {
        return passengerTcpService;
    }

    public void setPassengerTcpService(PassengerTcpService passengerTcpService) {
        this.passengerTcpService = passengerTcpService;
    }

    /**
     * Synchronized on the application instance, so threads see the value most recently written
     * through setLogon.
     */
    public synchronized boolean isLogon() {
        return logon;
    }

    public synchronized void setLogon(boolean logon) {
        this.logon = logon;
    }

    public boolean isLaterShowLogin() {
        return laterShowLogin;
    }

    public void setLaterShowLogin(boolean laterShowLogin) {
        this.laterShowLogin = laterShowLogin;
    }
}
