package com.brivora.shoto;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

/**
 * The maps host (Google Play services), which is not here: a map whose delegate records the markers the
 * app adds. Tests that use it run with @Config(shadows = FakeGoogleMap.Fragment.class,
 * instrumentedPackages = "com.google.android.gms.maps") and hand the map to the callback the app gave.
 */
public class FakeGoogleMap implements InvocationHandler {
    public final List<LatLng> markers = new ArrayList<>();
    /** Where the app asked the camera to go (newLatLngZoom), in order. */
    public final List<LatLng> cameraTargets = new ArrayList<>();
    public final GoogleMap map = new GoogleMap(proxy(IGoogleMapDelegate.class));

    public FakeGoogleMap() {
        // What MapsInitializer does once the host is there: the camera and icon factories get their delegates.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(proxy(zze.class));
    }

    /** Keeps the callback MapFragment.getMapAsync was given, for the test to answer. */
    @Implements(MapFragment.class)
    public static class Fragment {
        public static OnMapReadyCallback callback;

        @Implementation
        protected void getMapAsync(OnMapReadyCallback onMapReady) {
            callback = onMapReady;
        }
    }

    private Object cameraIdleListener;
    private final Map<Object, Object> tags = new HashMap<>();

    /** What the map does when the camera comes to rest: it tells the app's camera-idle listener. */
    public void cameraIdle() {
        if (cameraIdleListener == null) return;
        try {
            Method onCameraIdle = cameraIdleListener.getClass().getMethod("onCameraIdle");
            onCameraIdle.setAccessible(true);
            onCameraIdle.invoke(cameraIdleListener);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals": return self == args[0];
            case "hashCode": return System.identityHashCode(self);
            case "toString": return "FakeGoogleMap";
            case "addMarker": markers.add(((MarkerOptions) args[0]).getPosition()); break;
            case "newLatLngZoom": cameraTargets.add((LatLng) args[0]); break;
            case "setOnCameraIdleListener": cameraIdleListener = args[0]; break;
            case "setTag": tags.put(self, args[0]); break;
            case "getTag": return tags.getOrDefault(self, ObjectWrapper.wrap(null));
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == CameraPosition.class) return CameraPosition.fromLatLngZoom(new LatLng(0, 0), 5);
        if (type == VisibleRegion.class) {
            LatLng southWest = new LatLng(-80, -179), northEast = new LatLng(80, 179);
            return new VisibleRegion(southWest, new LatLng(-80, 179), new LatLng(80, -179), northEast, new LatLngBounds(southWest, northEast));
        }
        if (type == IObjectWrapper.class) return ObjectWrapper.wrap(null);
        return type.isInterface() ? proxy(type) : null;
    }
}
