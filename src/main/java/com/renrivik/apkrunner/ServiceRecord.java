/*
 * Per-service state in PluginService. startId starts at 1 and increases with each start, and
 * boundClients holds each distinct client.
 */
package com.renrivik.apkrunner;

import android.app.Service;
import android.os.IBinder;

import java.util.HashSet;

final class ServiceRecord {
    String className;
    Service service;
    IBinder binder;
    int startCount = 0;
    int startId = 1;
    HashSet boundClients = new HashSet();
}
