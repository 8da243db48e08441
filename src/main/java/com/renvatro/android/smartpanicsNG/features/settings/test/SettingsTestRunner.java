package com.renvatro.android.smartpanicsNG.features.settings.test;

import model.Session;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import entities.DeviceInfo;
import response.AccountInfo;

import executor.JobExecutor;

import common.ImageDownloadListener;

import loaders.GeofencesLoader;
import loaders.LoadListener;
import loaders.ModulesLoader;

import logging.DebugLogger;

import login.LoginCredentials;

import observer.DefaultObserver;

import usecase.GetAccountUseCase;
import requests.DeviceRequest;
import requests.LoginRequest;

import thread.UiThread;

/**
 * Clase que se encarga de probar la conectividad con el servidor. Para esto ejecuta en orden el login,
 * la solicitud de la cuenta, la del dispositivo, la carga de las geocercas y la de los módulos.
 */
public class SettingsTestRunner {

    /**
     * These hold the request and loader of each step while it runs. Each step replaces its own
     * field with a new instance.
     */
    private ModulesLoader modulesTest;
    private GeofencesLoader geofenceTest;
    private GetAccountUseCase accountRequest;
    private DeviceRequest deviceRequest;
    private LoginRequest loginRequest;
    private TestListener listener;

    /**
     * Notifica el resultado final de la prueba.
     */
    public interface TestListener {
        void onSuccess();

        void onError();
    }

    /**
     * Devuelve el {@link TestListener} de la instancia indicada.
     *
     * @param runner Instancia que ejecuta la prueba.
     * @return Listener al que se notifica {@link TestListener#onError()} o {@link TestListener#onSuccess()}.
     */
    static TestListener getListener(SettingsTestRunner runner) {
        return runner.listener;
    }

    /**
     * Inicia la solicitud de la cuenta.
     *
     * @param runner Instancia que ejecuta la prueba.
     * @param accountId Identificador de la cuenta.
     */
    static void startAccountRequest(SettingsTestRunner runner, String accountId) {
        runner.requestAccount(accountId);
    }

    /**
     * Inicia la solicitud del dispositivo.
     *
     * @param runner Instancia que ejecuta la prueba.
     * @param deviceId Identificador enviado en la solicitud del dispositivo.
     */
    static void startDeviceRequest(SettingsTestRunner runner, String deviceId) {
        runner.requestDevice(deviceId);
    }

    /**
     * Inicia la prueba de las geocercas.
     *
     * @param runner Instancia que ejecuta la prueba.
     */
    static void startGeofenceTest(SettingsTestRunner runner) {
        runner.testGeofences();
    }

    /**
     * Inicia la prueba de los módulos.
     *
     * @param runner Instancia que ejecuta la prueba.
     */
    static void startModulesTest(SettingsTestRunner runner) {
        runner.testModules();
    }

    /**
     * Solicita al servidor los datos de la cuenta. Tanto si la solicitud tiene éxito como si falla
     * se continúa con la solicitud del dispositivo usando el mismo identificador.
     *
     * @param accountId Identificador de la cuenta.
     */
    private void requestAccount(String accountId) {
        accountRequest = new GetAccountUseCase(JobExecutor.getInstance(), UiThread.getInstance());
        accountRequest.setParams(accountId);
        accountRequest.execute(new DefaultObserver<AccountInfo>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(AccountInfo response) {
                // The account response is not inspected. Whether it arrives or fails, the device
                // step runs with the same account id.
                startDeviceRequest(SettingsTestRunner.this, accountId);
            }

            @Override
            public void onError(Throwable error) {
                //Se avanza al siguiente paso de todas maneras.
                startDeviceRequest(SettingsTestRunner.this, accountId);
            }
        });
    }

    /**
     * Solicita al servidor los datos del dispositivo. Tanto si la solicitud tiene éxito como si falla
     * se continúa con la prueba de las geocercas.
     */
    private void requestDevice(String deviceId){
        deviceRequest = new DeviceRequest(JobExecutor.getInstance(), UiThread.getInstance());
        deviceRequest.setParams(deviceId);
        deviceRequest.execute(new DefaultObserver<DeviceInfo>() {

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(DeviceInfo device) {
                // The device result never stops the chain. Success and error both continue to the
                // geofences step.
                startGeofenceTest(SettingsTestRunner.this);
            }

            @Override
            public void onError(Throwable error) {
                startGeofenceTest(SettingsTestRunner.this);
            }
        });
    }

    /**
     * Carga las geocercas; si tiene éxito continúa con la prueba de los módulos, si falla
     * se notifica el error.
     *
     * @see TestListener
     */
    private void testGeofences() {
        geofenceTest = new GeofencesLoader();
        geofenceTest.load(new LoadListener() {
            @Override
            public void onLoaded(int ready) {
                startModulesTest(SettingsTestRunner.this);
            }

            @Override
            public void onError() {
                new DebugLogger().i("Test step geofences: error");
                // A geofence failure ends the test. The modules step is never started.
                getListener(SettingsTestRunner.this).onError();
            }
        });
    }

    /**
     * Carga los módulos con {@link ModulesLoader}; si tiene éxito se notifica
     * mediante {@link TestListener#onSuccess()}, si falla mediante {@link TestListener#onError()}.
     */
    private void testModules() {
        modulesTest = new ModulesLoader();
        modulesTest.load(new LoadListener() {

            @Override
            public void onLoaded(int ready) {
                // This is the only path to onSuccess. It needs a successful login, geofence load
                // and modules load. Account and device failures do not prevent it.
                getListener(SettingsTestRunner.this).onSuccess();
            }

            @Override
            public void onError() {
                new DebugLogger().i("Test step modules: error");
                getListener(SettingsTestRunner.this).onError();
            }
        });
    }

    /**
     * Inicia la prueba realizando un login con las credenciales indicadas. Si el login falla
     * se notifica mediante {@link TestListener#onError()}.
     *
     * @param testListener Listener al que se notifica el resultado.
     * @param credentials Credenciales usadas para el login.
     */
    public void login(final TestListener testListener, final LoginCredentials credentials) {
        // The listener is stored before the login starts because every later step reports through
        // getListener. A second login call replaces it.
        listener = testListener;
        loginRequest = new LoginRequest(JobExecutor.getInstance(), UiThread.getInstance());
        loginRequest.setParams(credentials);
        loginRequest.execute(new DefaultObserver<Session>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(Session loginResponse) {
                // A session without an account is the server's refusal (as RenvaTroApplication reads it).
                if (loginResponse.getAccount() == null) {
                    onError(null);
                    return;
                }
                // The session is stored in the application before any later step runs.
                RenvaTroApplication.getInstance().setLoginResponse(loginResponse, false);
                // The download listener does nothing, so the test chain starts without waiting for
                // the images.
                RenvaTroApplication.getInstance().downloadImages(new ImageDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                    }
                });
                RenvaTroApplication.getInstance().updateTrackingState();
                RenvaTroApplication.getInstance().togglePowerButtonService();
                String accountId = RenvaTroApplication.getReaderConfig().getAccountCode();
                // A null or empty account id skips the account and device requests and goes
                // straight to the geofence step.
                if(accountId != null && !accountId.equals("")) {
                    startAccountRequest(SettingsTestRunner.this, accountId);
                } else {
                    //Verificamos las geocercas.
                    startGeofenceTest(SettingsTestRunner.this);
                }
            }

            @Override
            public void onError(Throwable error) {
                // A login failure ends the test before any other step starts.
                new DebugLogger().i("Test step login: error");
                getListener(SettingsTestRunner.this).onError();
            }
        });
    }
}
