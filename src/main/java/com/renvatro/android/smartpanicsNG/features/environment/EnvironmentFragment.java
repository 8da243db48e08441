/*
 * Drives a map screen of group members and nearby reported events, along with a sortable event
 * list, an event detail card with likes, abuse reports and media, and screenshot sharing. Data
 * comes from three server requests, and each request's callback starts the next step. Marker
 * images then download one at a time: each Picasso callback places a marker and asks for the next
 * image. The fields members, displayedEvents, groupIndex, ownUserIndex and boundsBuilder are
 * shared by these callbacks, which read them by index as they run. Likes and reports go to one
 * server resource: a POST creates a record, and a PUT to the stored likeId changes it.
 */
package com.renvatro.android.smartpanicsNG.features.environment;

import com.google.gson.Gson;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import audio.AudioPlayerFragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import carousel.PhotoPagerAdapter;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.AlarmsResponse;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventRecord;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventsResponse;
import com.renvatro.android.smartpanicsNG.domain.MemberLocation;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.jakewharton.picasso.OkHttp3Downloader;

import executor.JobExecutor;
import observer.DefaultObserver;
import thread.UiThread;

import http.GetRequest;
import http.PostRequest;
import http.PutRequest;
import http.RequestCallback;

import imaging.BitmapUtils;

import interactor.GetEventMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import markers.MarkerBitmapFactory;

import me.relex.circleindicator.CircleIndicator3;

import model.MediaFile;

import network.HttpClientProvider;
import network.RequestMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import state.AppState;

import api.ApiClient;
import utils.ImeiUtils;
import util.PhotoTransformation;
import common.QueryBuilder;

/**
 * Map screen that shows the group members and the reported events around the user. Loading runs as
 * one chain: fetchEventsResponse, then loadNearbyAlarms, then the map-ready callback onMapReady, then
 * loadGroupMembers, then refreshNearbyList, then the member marker image, then updateMapView, and
 * finally the event markers, placed one at a time.
 */
public class EnvironmentFragment extends Fragment implements OnMapReadyCallback, LocationListener, GoogleMap.OnMarkerClickListener {
    /**
     * Created in onCreateView and used there once, to read the last known device location.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Stays null until onMapReady delivers the map; every marker, camera and clear call goes
     * through this reference.
     */
    private GoogleMap googleMap = null;

    private RelativeLayout loadingLayout;
    private TextView loadingText;
    private TextView showGroupText, nameText, phoneText, dateText, distanceText, alarmText, eventDateText, eventDistanceText,
    observationsText, likeCountText, eventCreatedText;
    private ImageView showGroupIcon, memberImage, adminIcon, alarmIcon, filterIcon, likeIcon,  closeInfoCardIcon, closeDetailIcon,
    closeReportInfoIcon, closeFilterIcon, closeListEventsIcon;
    private CardView showGroupCard, groupListCard, infoCard, eventsCard, listEventsButtonCard, mapCard, listEventsCard,
            detailEventCard, alarmIconCard, myPosCard, acceptCard, reportCard, reportButton, shareCard,
            reportEventCard, carouselCard,filterListCard, likeCard;
    private AppCompatRadioButton contentInappropriateRadio, offensiveInfoRadio, engagementRadio,
                                    distanceRadio, newestRadio, oldestRadio;
    private AppCompatCheckBox myGroupCheckBox;
    private LinearLayout reportEventLayout, reportInfoLayout, reportOptionsLayout,  infoContentLayout;
    private RecyclerView eventsRecycler, usersRecycler;
    /**
     * Event shown in the detail card, set by a marker tap or a list tap; postEventReport and
     * putLike read its ids and alarm fields.
     */
    private EventRecord selectedEvent;
    /**
     * Like and report records loaded by fetchEventsResponse; applyLikeState scans all its rows for
     * every alarm. After a failed fetch it holds a new, empty EventsResponse.
     */
    private EventsResponse eventsResponse;
    /**
     * Events in the order the list and the event markers use. Sorting, toggleEventsOrder and
     * refreshNearbyList rearrange it in place, and like updates change its items.
     */
    private ArrayList<EventRecord> displayedEvents = new ArrayList<>();
    /**
     * The same event objects as loaded, kept so toggleEventsOrder can restore the full list in
     * this order; the sort handlers sort it too.
     */
    private ArrayList<EventRecord> allEvents = new ArrayList<>();
    /**
     * Group rows with a nonempty IMEI, rebuilt by loadGroupMembers; ownUserIndex and groupIndex
     * are positions in this list.
     */
    private ArrayList<MemberLocation> members = new ArrayList<>();
    /**
     * Cursor shared by two chains. While group mode places member markers it walks members; it is
     * then reset to 0 and walks displayedEvents while event markers are placed.
     */
    private int groupIndex = 0;
    /**
     * Position in members of the row whose IMEI equals this device's; every distance shown is
     * measured from that member's coordinates, and it stays 0 if no row matches.
     */
    private int ownUserIndex = 0;
    /**
     * True while every group member gets a marker; false draws only this device's member. Flipped
     * by onGroupToggleClick.
     */
    private Boolean groupMode = false;
    /**
     * Written by setUserVisibleHint; updateMapView shows its no-data toast only while this is
     * true.
     */
    private Boolean isVisibleToUser = false;
    /**
     * Set when the detail card was opened from a map marker, so closing it shows the map again
     * instead of the event list; cleared on close.
     */
    private Boolean returnToMap = false;
    /**
     * Gathers every marker position placed since the last reset; the camera is fitted to it at the
     * end of a chain. It is replaced in onMapReady and onGroupToggleClick so earlier markers don't
     * widen the view.
     */
    private LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    private MarkerOptions lastMarkerOptions;
    private FrameLayout audioContainer;
    private LatLng lastLatLng;
    /**
     * Last known device location, written by onLocationUpdated and 0.0 until a fix arrives.
     * loadGroupMembers gives it to this device's member and to members without GPS coordinates.
     */
    private double currentLongitude, currentLatitude;

    // media carousel
    private ViewPager2 photoPager;
    /**
     * Media request for the selected event, replaced each time the detail card opens.
     */
    private GetEventMedia mediaRequest;
    private PhotoPagerAdapter photoAdapter;
    /**
     * URLs of the selected event's JPG and MP4 files for the carousel; replaced by onMediaLoaded
     * and checked by onCloseDetailClick to know what to hide.
     */
    private ArrayList<String> photoUrls = new ArrayList<>();
    /**
     * URLs of the selected event's MP3 files for the audio player fragment; onCloseDetailClick
     * removes that fragment only when this is nonempty.
     */
    private ArrayList<String> audioUrls = new ArrayList<>();
    private CircleIndicator3 photoIndicator;
    /**
     * Starts false with displayedEvents in load order, and each toggleEventsOrder call flips it.
     * While it is true the list holds this account's events first; the next toggle restores
     * allEvents and sets it false again.
     */
    private Boolean showAllEvents = false;
    /**
     * Id of this user's like record on the selected event, used as the path of putLike's PUT. It
     * is parsed from the event's idLike, where "0" means no record yet, and postEventReport
     * replaces it with the id the server returns.
     */
    private int likeId = 0;

    /**
     * Inflates the layout, binds every view, wires the listeners and starts loading with
     * fetchEventsResponse. Without fine or coarse location permission it returns null before
     * binding anything, so the fragment has no view and no request starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.environment_fragment, container, false);

        Log.d("iteractionEvent", "onCreate");

        locationClient = LocationServices.getFusedLocationProviderClient(requireActivity());

        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // The location comes back asynchronously. Only members parsed after it has been stored get
        // real coordinates; rows parsed before it take 0.0.
        locationClient.getLastLocation().addOnSuccessListener(requireActivity(), location -> onLocationUpdated(location));

        showGroupCard = root.findViewById(R.id.cvShowGroup);
        groupListCard = root.findViewById(R.id.cvGroupList);

        infoCard = root.findViewById(R.id.cvInfo);
        eventsCard = root.findViewById(R.id.cvEvents);
        listEventsButtonCard = root.findViewById(R.id.cvBtnListEvents);
        mapCard = root.findViewById(R.id.cvMap);
        listEventsCard = root.findViewById(R.id.cvListEvents);
        detailEventCard = root.findViewById(R.id.cvDetailEvent);
        alarmIconCard = root.findViewById(R.id.cvBackgroundIconAlarm);
        myPosCard = root.findViewById(R.id.cvMyPos);
        reportCard = root.findViewById(R.id.cvReport);
        carouselCard = root.findViewById(R.id.cvCarrusel);
        filterListCard = root.findViewById(R.id.cvFilterListEvents);
        likeCard = root.findViewById(R.id.cvLike);
        reportEventCard = root.findViewById(R.id.cvReportEvent);
        reportButton = root.findViewById(R.id.btnReport);
        shareCard = root.findViewById(R.id.cvShare);
        acceptCard = root.findViewById(R.id.cvBtnAccept);

        closeInfoCardIcon = root.findViewById(R.id.ivCerrar);
        closeDetailIcon = root.findViewById(R.id.ivCerrarDetailItem);
        alarmIcon = root.findViewById(R.id.ivIconAlarm);
        memberImage = root.findViewById(R.id.ivImage);
        adminIcon = root.findViewById(R.id.ivAdmin);
        showGroupIcon = root.findViewById(R.id.ivShowGroup);
        filterIcon = root.findViewById(R.id.ivFilter);
        likeIcon = root.findViewById(R.id.ivLike);
        closeReportInfoIcon = root.findViewById(R.id.ivCerrarInfo);

        showGroupText = root.findViewById(R.id.tvShowGroup);
        nameText = root.findViewById(R.id.tvNombre);
        phoneText = root.findViewById(R.id.tvPhone);
        dateText = root.findViewById(R.id.tvFecha);
        distanceText = root.findViewById(R.id.tvDistance);
        alarmText = root.findViewById(R.id.tvAlarm);
        eventDateText = root.findViewById(R.id.tvDate);
        eventDistanceText = root.findViewById(R.id.tvDistanceEvent);
        observationsText = root.findViewById(R.id.tvObservaciones);
        likeCountText = root.findViewById(R.id.tvCountLike);
        eventCreatedText = root.findViewById(R.id.tvEventCreated);
        loadingText = root.findViewById(R.id.view_loading_text_txt);
        loadingLayout = root.findViewById(R.id.view_loading_text);
        closeFilterIcon = root.findViewById(R.id.btnCerrarFilterListEvent);
        closeListEventsIcon = root.findViewById(R.id.btnCerrarListEvent);

        audioContainer = root.findViewById(R.id.flContainerAudio);

        eventsRecycler = root.findViewById(R.id.rvEventList);
        usersRecycler = root.findViewById(R.id.rvUsersEnvironment);

        photoPager = root.findViewById(R.id.vpCarrusel);
        photoIndicator = root.findViewById(R.id.indicator);

        reportEventLayout = root.findViewById(R.id.llReportEvent);
        reportInfoLayout = root.findViewById(R.id.llReportInfo);
        reportOptionsLayout = root.findViewById(R.id.llReportOptions);
        infoContentLayout = root.findViewById(R.id.llInfoContentInappropriate);

        contentInappropriateRadio = root.findViewById(R.id.rbContenidoInapropiado);
        offensiveInfoRadio = root.findViewById(R.id.rbInfoOfensiva);
        engagementRadio = root.findViewById(R.id.rbContenidoEnga);

        distanceRadio = root.findViewById(R.id.rbDistancia);
        newestRadio = root.findViewById(R.id.rbNuevo);
        oldestRadio = root.findViewById(R.id.rbAntiguo);

        myGroupCheckBox = root.findViewById(R.id.cbMyGroup);

        // The group toggle is shown only when the app mode is not 1 and both reader-config group
        // options equal 1; otherwise it keeps the visibility set in the layout.
        if (AppState.getMode() != 1) {
            if (RenvaTroApplication.getReaderConfig().getGroupOption() == 1 &&
                RenvaTroApplication.getReaderConfig().getGroupMapOption() == 1)
            {
                this.showGroupCard.setVisibility(View.VISIBLE);
            }
        }

        // Must follow the view lookups, because setupListeners dereferences every bound view.
        setupListeners();

        // First link of the load chain: events response, nearby alarms, map, members, distances
        // and markers.
        fetchEventsResponse();

        return root;
    }

    /**
     * Reached through getMapAsync from loadNearbyAlarms. The loading overlay shown here is hidden
     * when a marker chain ends or when the member request fails. A fresh bounds builder is used so
     * only this pass's markers shape the final camera.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        showLoading();

        this.googleMap = googleMap;
        // Registers this fragment for marker clicks, which are handled in onMarkerClick.
        googleMap.setOnMarkerClickListener(this);

        boundsBuilder = new LatLngBounds.Builder();
        loadGroupMembers();
    }

    /**
     * Member markers carry a MemberLocation tag (set in addGroupMarker) and event markers an
     * EventRecord (set in eventPhotoTarget). A member tap toggles the info card: tapping the
     * member already named in it hides it again. An event tap hides the info card and opens the
     * event detail. Returning false keeps the map's default marker behaviour, which centers the
     * camera on the marker.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        MemberLocation member = null;

        try {
            // For an event marker this cast throws. The catch then reads the same tag as an
            // EventRecord, leaving member null.
            member = (MemberLocation) marker.getTag();
        } catch (Exception e) {
            selectedEvent = (EventRecord) marker.getTag();
        }

        if (member != null) {
            // The shown name identifies the same member. In group mode the member list card and
            // the info card take turns, so only one of them is visible.
            if (infoCard.isShown() && nameText.getText().equals(member.getUser())){
                infoCard.setVisibility(View.GONE);
                if (groupMode){
                    groupListCard.setVisibility(View.VISIBLE);
                }
            } else {
                nameText.setText(member.getUser());
                phoneText.setText(member.getTel());
                dateText.setText(member.getLastEvent());
                // A group-enabled value of 1 shows a star; any other value shows the plain member
                // icon, both tinted black.
                if (member.getGroupEnabled() != 1){
                    adminIcon.setImageDrawable(getTintedDrawable(R.drawable.ic_member, Color.BLACK));
                } else {
                    adminIcon.setImageDrawable(getTintedDrawable(R.drawable.ic_estrella, Color.BLACK));
                }
                showDistance(member.getLatitud(), member.getLongitud());

                // Uses the default Picasso instance and skips both the network and memory caches,
                // so a replaced gallery image is fetched again. A grey user icon shows if the load
                // fails.
                Picasso.with(getContext())
                        .load(buildMemberImageUrl(member))
                        .error(getTintedDrawable(R.drawable.ic_user, Color.GRAY))
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(memberImage);
                infoCard.setVisibility(View.VISIBLE);
                if (groupMode){
                    groupListCard.setVisibility(View.GONE);
                }
            }
        } else if (selectedEvent != null) {
            if (infoCard.isShown()){
                infoCard.setVisibility(View.GONE);
                if (groupMode){
                    groupListCard.setVisibility(View.VISIBLE);
                }
            }

            // idLike is a numeric string, "0" when the user has no like record for this event, so
            // likeId becomes 0 in that case.
            likeId = Integer.parseInt(selectedEvent.getIdLike());
            showEventDetail(true);
        }

        return false;
    }

    /**
     * No location updates are requested, and the four LocationListener callbacks are empty; the
     * position arrives only through onLocationUpdated.
     */
    @Override
    public void onLocationChanged(Location location) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    /**
     * Asks the server for up to 1000 account rows filtered by this reader's group id and account
     * id, with the JSON filter URI-encoded into the query. On success it rebuilds members and the
     * horizontal member list, then continues with refreshNearbyList. A failed request only hides
     * the loading overlay, which ends the chain. A JSONException is logged and the chain still
     * continues with the members parsed so far.
     */
    public void loadGroupMembers() {
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String url = RenvaTroApplication.getServerConfig().getHost() +":"+ port;
        String address = "/rest/search/smartpaniccuenta?limit=1000&filter=";
        // Example: with group id 4 and account id 9 the filter is
        // [{"property":"GrupoId","value":4},{"property":"CuentaId","value":9}], with the ids
        // unquoted as numbers.
        String filtro = "[{\"property\":\"GrupoId\",\"value\":" +RenvaTroApplication.getReaderConfig().getGroupId()+ "},{\"property\":\"CuentaId\",\"value\":" +RenvaTroApplication.getReaderConfig().getAccountId()+ "}]";
        String encodedFilter = Uri.encode(filtro);
        String url_aux = url + address + encodedFilter + QueryBuilder.build(false);
        Log.i("iteractionEvent", "Dispositivos - "+ url_aux);

        GetRequest pedidoApi = new GetRequest(
                url_aux,
                new RequestCallback() {
                    @Override
                    public void onResult(boolean done, String response) {
                        if (done){
                            try {
                                JSONObject responseJson = new JSONObject(response);
                                JSONArray groupDevices = responseJson.getJSONArray("rows");
                                members.clear();
                                for (int i = 0; i < groupDevices.length(); i++) {
                                    // Rows with an empty IMEI are left out, so members holds only
                                    // devices that can be matched against this phone.
                                    if (!groupDevices.getJSONObject(i).getString("Imei").equals("")){
                                        MemberLocation member = new MemberLocation();
                                        member.setImgName(groupDevices.getJSONObject(i).getString("usu_cimagen"));
                                        member.setImei(groupDevices.getJSONObject(i).getString("Imei"));
                                        member.setTel(groupDevices.getJSONObject(i).getString("Telefono"));
                                        member.setUser(groupDevices.getJSONObject(i).getString("tel_cnombre"));
                                        member.setLastEvent(groupDevices.getJSONObject(i).getString("rec_tfechahora"));
                                        member.parseConfig(groupDevices.getJSONObject(i).getString("Config"));

                                        // Other members use their reported GPS coordinates. This
                                        // device's own row, and any row whose latitude is empty,
                                        // take the fragment's last known location instead, so the
                                        // own marker follows the phone and not the server.
                                        if (!RenvaTroApplication.getDeviceInfo().getImei().equals(member.getImei()) && !groupDevices.getJSONObject(i).getString("gps_rLatitud").equals("")) {
                                            member.setLatitud(Double.parseDouble(groupDevices.getJSONObject(i).getString("gps_rLatitud")));
                                            member.setLongitud(Double.parseDouble(groupDevices.getJSONObject(i).getString("gps_rLongitud")));
                                        } else {
                                            member.setLatitud(currentLatitude);
                                            member.setLongitud(currentLongitude);
                                        }

                                        // members is cleared above, so a second call to this
                                        // method does not duplicate any member.
                                        members.add(member);

                                    }
                                }

                                // Tapping a member in the horizontal list moves the camera to that
                                // member at zoom 15, without animation.
                                UserAdapter userAdapter = new UserAdapter(com.renvatro.android.smartpanicsNG.application.RenvaTroApplication.getInstance(), members, new UserAdapter.LocationSelectListener() {
                                    @Override
                                    public void onLocationSelected(Double lat, Double lon) {
                                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15f));
                                    }
                                });
                                usersRecycler.setLayoutManager(new LinearLayoutManager(com.renvatro.android.smartpanicsNG.application.RenvaTroApplication.getInstance(), LinearLayoutManager.HORIZONTAL, false));
                                usersRecycler.setAdapter(userAdapter);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Runs after a parse failure too, so the markers still load from
                            // whatever members exist.
                            refreshNearbyList();

                        } else {
                            hideLoading();
                        }

                    }

                }, RequestMode.HYBRID);
        pedidoApi.execute();

    }

    /**
     * Fetches the events around this device's IMEI with the reader's access token. Both event
     * lists are replaced and like state is attached to each event. The map is requested whatever
     * the outcome, so a failed or unparsable response still leads to a map with member markers
     * only. Parse errors are logged and leave the lists in whatever state they reached.
     */
    public void loadNearbyAlarms() {

        String token = RenvaTroApplication.getReaderConfig().getAccessToken();
        String imei = ImeiUtils.getImei(RenvaTroApplication.getInstance());

        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String url = RenvaTroApplication.getServerConfig().getHost() +":"+ port;
        String address = "/rest/search/getEventosMiEntorno?imei=" + imei;

        String url_aux = url+address;
        Log.i("iteractionEvent", "Alarmas - " + url_aux);

        GetRequest pedidoApi = new GetRequest(
                url_aux,
                token,
                new RequestCallback() {
                    @Override
                    public void onResult(boolean done, String response) {
                        if (done) {
                            try {
                                Gson gson = new Gson();
                                AlarmsResponse alarmsResponse = gson.fromJson(response, AlarmsResponse.class);
                                displayedEvents.clear();
                                allEvents.clear();

                                for (int i = 0; i < alarmsResponse.getRows().size(); i++) {
                                    // Like state is applied only when like records exist;
                                    // otherwise each event keeps the like fields it was parsed
                                    // with.
                                    if (eventsResponse.getRows().size()>0){
                                        applyLikeState(alarmsResponse.getRows().get(i));
                                    }
                                    // The same object goes into both lists, so a like change made
                                    // through displayedEvents also shows when allEvents is
                                    // restored.
                                    displayedEvents.add(alarmsResponse.getRows().get(i));
                                    allEvents.add(alarmsResponse.getRows().get(i));
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // getMapAsync calls onMapReady once the map exists. Any exception while
                        // finding the map fragment is swallowed, and the chain stops here in that
                        // case.
                        try {
                            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(EnvironmentFragment.this::onMapReady);
                        } catch (Exception e) {}
                    }
                }
        );

        pedidoApi.execute();
    }

    /**
     * Wraps and mutates the drawable so the tint applies only to this instance and not to other
     * users of the same resource. It returns null when ContextCompat returns null.
     */
    private Drawable getTintedDrawable(int drawableId, int color) {
        Drawable drawable = ContextCompat.getDrawable(requireContext(), drawableId);
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable.mutate(), color);
        }
        return drawable;
    }

    /**
     * Shows the overlay with the icon-loading text; hideLoading is the only place that hides it
     * again.
     */
    private void showLoading() {
        loadingText.setText(getString(R.string.loading_icons));
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Captures, saves and shares the screen in turn; a failed capture or save is logged and stops
     * the share.
     */
    private void onShareClick(View v) {
        Bitmap screenshot = captureScreen();
        if (screenshot != null) {
            File file = saveScreenshot(screenshot);
            if (file != null) {
                shareScreenshot(file);
            } else {
                Log.i("iteractionEvent", "Error al guardar la captura de pantalla");
            }
        } else {
            Log.i("iteractionEvent", "Error al capturar la pantalla");
        }
    }

    /**
     * Captures the whole window's root view, including views outside this fragment. createBitmap
     * copies the drawing cache, so turning the cache off right after leaves the returned bitmap
     * intact.
     */
    private Bitmap captureScreen() {
        View rootView = requireActivity().getWindow().getDecorView().getRootView();
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Every call overwrites the same screenshot.jpg, written as a JPEG at quality 100.
     */
    private File saveScreenshot(Bitmap bitmap) {
        File file = new File(Environment.getExternalStorageDirectory().toString() + "/SmartPanics/");
        // Writes to the app's external files directory under SmartPanics, created when missing.
        // If the stream still fails, null is returned.
        String curPath = requireContext().getExternalFilesDir(null).toString() + "/SmartPanics/";
        File dir = new File(curPath);
        dir.mkdirs();
        File imageFile = new File(dir, "screenshot.jpg");
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return imageFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Exposes the file through FileProvider under the authority made of the package name plus
     * ".provider". The read-URI flag lets the app the user picks in the chooser open it.
     */
    private void shareScreenshot(File file) {
        Uri uri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".provider", file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Compartir captura de pantalla"));
    }

    /**
     * Shows the sort and filter panel; the accept button and the close icon both hide it again.
     */
    private void onFilterClick(View v) {
        filterListCard.setVisibility(View.VISIBLE);
    }

    private void onAcceptFilterClick(View v) {
        filterListCard.setVisibility(View.GONE);
    }

    /**
     * Switches the list between the full loaded order and a view with this account's events moved
     * to the front. Example: with [A, B own, C, D own] the scan collects [B, D] and leaves [A, C],
     * then reinserting D and then B at the front gives [B, D, A, C]. No event is dropped in either
     * mode; only the order changes.
     */
    private void toggleEventsOrder() {
        if (showAllEvents) {
            displayedEvents.clear();
            displayedEvents.addAll(allEvents);
        } else {
            List<EventRecord> ownEvents = new ArrayList();
            for (int i = 0; i < displayedEvents.size(); i++) {
                // Ownership is tested by comparing the event's account id string with the
                // logged-in account id turned into a string.
                if (displayedEvents.get(i).getCueIId().equals(String.valueOf(RenvaTroApplication.getLoginData().getUser().getAccountId()))) {
                    ownEvents.add(displayedEvents.get(i));
                    // Stepping the index back after the removal keeps the scan on the element that
                    // slid into this position.
                    displayedEvents.remove(i);
                    i--;
                }
            }

            // Inserting from the last own event to the first, each at index 0, keeps their
            // original relative order.
            for (int i = ownEvents.size() - 1; i >= 0; i--) {
                displayedEvents.add(0, ownEvents.get(i));
            }
        }
        showAllEvents = !showAllEvents;
        updateEventAdapter();
    }

    /**
     * The event list and the map card take turns; closing the list shows the map again.
     */
    private void onCloseListClick(View v){
        listEventsCard.setVisibility(View.GONE);
        mapCard.setVisibility(View.VISIBLE);
    }

    private void onListEventsClick(View v) {
        mapCard.setVisibility(View.GONE);
        listEventsCard.setVisibility(View.VISIBLE);
    }

    /**
     * Clears every marker and redraws from scratch in the other mode, resetting the shared cursor
     * and the bounds so the new camera fit covers only the new markers. The group toggle's icon
     * and text turn white on black in group mode and black on white otherwise.
     */
    private void onGroupToggleClick(View v) {
        showLoading();
        googleMap.clear();
        groupIndex = 0;
        boundsBuilder = new LatLngBounds.Builder();
        groupMode = !groupMode;
        infoCard.setVisibility(View.GONE);

        int tintColor = groupMode ? ContextCompat.getColor(requireContext(), R.color.white) : ContextCompat.getColor(requireContext(), R.color.black);
        ColorFilter colorFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        showGroupIcon.setColorFilter(colorFilter);
        showGroupText.setTextColor(tintColor);
        showGroupCard.setCardBackgroundColor(groupMode ? requireContext().getColor(R.color.black) : requireContext().getColor(R.color.white));

        if (groupMode) {
            // Starts the member image chain at index 0. memberPhotoTarget places each marker and
            // requests the next image, whether or not the load succeeded.
            loadMemberImage(buildMemberImageUrl(members.get(groupIndex)));
        } else {
            groupListCard.setVisibility(View.GONE);
            // Leaving group mode goes through refreshNearbyList, which loads only the own marker,
            // recomputes event distances and restarts the event markers.
            refreshNearbyList();
        }
    }

    /**
     * Restores whichever card the detail was opened from and clears what showEventDetail and
     * onMediaLoaded set up, so the next event starts from a blank card.
     */
    private void onCloseDetailClick(View v){
        detailEventCard.setVisibility(View.GONE);
        if (returnToMap){
            mapCard.setVisibility(View.VISIBLE);
            returnToMap = false;
        } else {
            listEventsCard.setVisibility(View.VISIBLE);
        }
        observationsText.setVisibility(View.VISIBLE);
        // The audio fragment is looked up in the container and removed, and the container's views
        // are cleared so no player is left over for the next event.
        if (!audioUrls.isEmpty()) {
            audioContainer.setVisibility(View.GONE);

            FragmentManager fragmentManager = getFragmentManager();
            Fragment audioFragment = fragmentManager.findFragmentById(R.id.flContainerAudio);

            if (audioFragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(audioFragment);
                transaction.commit();
            }

            audioContainer.removeAllViews();
        }
        if (!photoUrls.isEmpty()) {
            carouselCard.setVisibility(View.GONE);
        }
        // showEventDetail only ever sets the pressed icon and shows the count, so they are reset
        // here; without this the next event would show the previous event's like state.
        likeIcon.setImageResource(R.drawable.icon_event_me_sirve);
        likeCountText.setVisibility(View.GONE);
    }

    /**
     * Moves the camera to this device's member at zoom 15, without animation.
     */
    private void onMyPosClick(View v){
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(members.get(ownUserIndex).getLatitud(), members.get(ownUserIndex).getLongitud()), 15f));
    }

    private void onReportClick(View v) {
        reportEventCard.setVisibility(View.VISIBLE);
    }

    /**
     * Finds the selected event in the displayed list by record id. With no like record ("0") it
     * creates one with a POST; otherwise it PUTs an update to the existing record. The adapter is
     * rebuilt right away, before the server answers, and the request callbacks update the counts
     * later.
     */
    private void onLikeClick(View v) {
        for (int i = 0; i < displayedEvents.size(); i++) {
            if (displayedEvents.get(i).getRecIid().equals(selectedEvent.getRecIid())) {
                if (displayedEvents.get(i).getIdLike().equals("0")) {
                    postEventReport("0");
                } else {
                    // Example: a liked event sends check "0" with type "-1", withdrawing the like;
                    // an unliked one sends check "1" with type "0", which applyLikeState counts as
                    // a like.
                    putLike(displayedEvents.get(i).isStatusLike() ? "0" : "1", displayedEvents.get(i).isStatusLike() ? "-1" : "0");
                }
                updateEventAdapter();
                break;
            }
        }
    }

    /**
     * In group mode the member list card comes back when the info card closes, since the two share
     * the space.
     */
    private void onCloseInfoClick(View v){
        infoCard.setVisibility(View.GONE);
        if (groupMode){
            groupListCard.setVisibility(View.VISIBLE);
        }
    }

    private void onCloseFilterClick(View v){
        filterListCard.setVisibility(View.GONE);
    }

    /**
     * Acts only while the report button is enabled, so a tap during an unfinished report does
     * nothing. It hides the report card and shows the reason options with the first reason
     * preselected.
     */
    private void onReportEventClick(View v) {
        if (reportButton.isEnabled()) {
            reportEventCard.setVisibility(View.GONE);
            reportOptionsLayout.setVisibility(View.VISIBLE);
            reportInfoLayout.setVisibility(View.GONE);
            contentInappropriateRadio.setChecked(true);
            offensiveInfoRadio.setChecked(false);
            engagementRadio.setChecked(false);
        }
    }

    /**
     * The info text and the reason options take turns in the same space.
     */
    private void onInfoContentClick(View v) {
        reportOptionsLayout.setVisibility(View.GONE);
        reportInfoLayout.setVisibility(View.VISIBLE);
    }

    private void onCloseReportInfoClick(View v) {
        reportInfoLayout.setVisibility(View.GONE);
        reportOptionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Together with the next two handlers, this keeps the report button enabled, in the locked
     * color, while at least one of the three reasons is checked. When the last one is unchecked
     * the button turns disabled in the disabled color.
     */
    private void onContentInappropriateChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            reportButton.setEnabled(true);
            reportButton.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
        } else {
            if (!offensiveInfoRadio.isChecked() && !engagementRadio.isChecked()) {
                reportButton.setEnabled(false);
                reportButton.setCardBackgroundColor(requireContext().getColor(R.color.buttonDisabled));
            }
        }
    }

    private void onOffensiveInfoChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            reportButton.setEnabled(true);
            reportButton.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
        } else {
            if (!contentInappropriateRadio.isChecked() && !engagementRadio.isChecked()) {
                reportButton.setEnabled(false);
                reportButton.setCardBackgroundColor(requireContext().getColor(R.color.buttonDisabled));
            }
        }
    }

    private void onEngagementChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            reportButton.setEnabled(true);
            reportButton.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
        } else {
            if (!contentInappropriateRadio.isChecked() && !offensiveInfoRadio.isChecked()) {
                reportButton.setEnabled(false);
                reportButton.setCardBackgroundColor(requireContext().getColor(R.color.buttonDisabled));
            }
        }
    }

    /**
     * Sends one record to the shared endpoint, with evi_iCheck "1" and status "0". A checkType of
     * "0" records a like, while "1" to "3" record the report reason chosen in setupListeners. JSON
     * build errors are only logged, and the request still goes out with whatever fields were set.
     */
    private void postEventReport(String checkType) {
        JSONObject data = new JSONObject();
        try {
            data.put("evi_iCuentaId", RenvaTroApplication.getLoginData().getUser().getAccountId());
            data.put("Name", "EventosInformados");
            data.put("evi_cUsuarioNombre", RenvaTroApplication.getLoginData().getUser().getUserName());
            data.put("evi_cAlarma", selectedEvent.getRecAlarma());
            data.put("evi_cAlarmaDesc", selectedEvent.getCodDescripcion());
            data.put("evi_iCheck", "1");
            data.put("evi_iCheckType", checkType);
            data.put("evi_iDevice", RenvaTroApplication.getDeviceInfo().getDeviceId());
            data.put("evi_iRecId", selectedEvent.getRecIid());
            data.put("evi_iStatus", "0");
            data.put("evi_iUsuario", String.valueOf(RenvaTroApplication.getInstance().getAwccUserId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiClient.getBaseUrl() + "/Rest/eventosinformados/";
        String accesskey = RenvaTroApplication.getReaderConfig().getAccessToken();

        Log.i("iteractionEvent", "POST BODY -> " + data);

        PostRequest request = new PostRequest(
                url,
                "application/json",
                data.toString(),
                accesskey,
                new RequestCallback() {
                    @Override
                    public void onResult(boolean resultado, String respuesta) {
                        Log.i("iteractionEvent", "POST RESULT -> " + resultado + "\nPOST RESPONSE -> " + respuesta);
                        if (resultado) {
                            // For a new like, the Id in the response becomes the event's idLike
                            // and likeId, so the next tap PUTs to this record instead of creating
                            // another.
                            if (checkType.equals("0")) {
                                try {
                                    JSONObject res = new JSONObject(respuesta);
                                    for (int i = 0; i < displayedEvents.size(); i++) {
                                        if (displayedEvents.get(i).getRecIid().equals(selectedEvent.getRecIid())) {
                                            displayedEvents.get(i).setIdLike(String.valueOf(res.getInt("Id")));
                                            displayedEvents.get(i).setStatusLike(true);
                                            // The count is kept as a string and bumped by one, for
                                            // example "2" becomes "3", and then shown beside the
                                            // pressed icon.
                                            displayedEvents.get(i).setCountLike(String.valueOf(Integer.parseInt(displayedEvents.get(i).getCountLike())+1));
                                            likeId = Integer.parseInt(displayedEvents.get(i).getIdLike());
                                            Log.i("iteractionEvent", "POST ID -> " + likeId);
                                            likeIcon.setImageResource(R.drawable.icon_event_me_sirve_press);
                                            likeCountText.setText(displayedEvents.get(i).getCountLike());
                                            likeCountText.setVisibility(View.VISIBLE);
                                            break;
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A response without a readable integer Id ends in a
                                    // RuntimeException.
                                    throw new RuntimeException(e);
                                }
                            } else {
                                reportOptionsLayout.setVisibility(View.GONE);
                                eventCreatedText.setVisibility(View.VISIBLE);
                                // After 2000 ms the confirmation text hides, the report card
                                // closes and the form returns to its default reason with the
                                // button enabled again, undoing the disabling done on submit.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        reportEventCard.setVisibility(View.GONE);
                                        eventCreatedText.setVisibility(View.GONE);
                                        reportOptionsLayout.setVisibility(View.VISIBLE);
                                        contentInappropriateRadio.setChecked(true);
                                        offensiveInfoRadio.setChecked(false);
                                        engagementRadio.setChecked(false);
                                        reportButton.setEnabled(true);
                                        reportButton.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
                                    }
                                }, 2000);
                            }
                        } else {
                            // Any failure, whether of a like or a report, shows a generic error
                            // toast and re-enables the report button so the user can retry.
                            Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
                            reportButton.setEnabled(true);
                            reportButton.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
                        }
                    }
                });
        request.execute();
    }

    /**
     * Builds a new Picasso instance for each call, using the OkHttp client from
     * HttpClientProvider. The memory cache is neither read nor written. The bitmap goes to
     * eventPhotoTarget. With no context nothing loads, which ends the event chain there.
     */
    public void loadEventImage(String imageUrl) {
        if (getContext() != null) {
            Picasso.Builder builder = new Picasso.Builder(requireContext());
            builder.downloader(new OkHttp3Downloader(HttpClientProvider.getClient()));
            Picasso picasso = builder.build();
            picasso.load(imageUrl)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(eventPhotoTarget);
            Log.d("iteractionEvent", "loading image: " + imageUrl);
        }
    }

    /**
     * Same loading as loadEventImage, with PhotoTransformation applied, and the result goes to
     * memberPhotoTarget. With no context the member chain stops.
     */
    public void loadMemberImage(String imageUrl) {
        if (getContext() != null) {
            Picasso.Builder builder = new Picasso.Builder(requireContext());
            builder.downloader(new OkHttp3Downloader(HttpClientProvider.getClient()));
            Picasso picasso = builder.build();
            picasso.load(imageUrl)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .transform(new PhotoTransformation())
                    .into(memberPhotoTarget);
            Log.d("iteractionEvent", "loading image: " + imageUrl);
        }
    }

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target. In group mode it
     * walks members through groupIndex, placing one marker per image and requesting the next.
     * Outside group mode it places only this device's marker and then moves on to updateMapView.
     */
    Target memberPhotoTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Bitmap smallMarker = BitmapUtils.scaleBitmap(bitmap, 120, 120);
            if (groupMode) {
                addGroupMarker(groupIndex, smallMarker);
                groupIndex++;
                if (members.size() > groupIndex) {
                    loadMemberImage(buildMemberImageUrl(members.get(groupIndex)));
                } else {
                    // The cursor goes back to 0 before updateMapView because the event chain
                    // reuses it to walk displayedEvents from the start.
                    groupIndex = 0;
                    updateMapView();
                }
            } else {
                addGroupMarker(ownUserIndex, smallMarker);
                updateMapView();
            }
        }

        // A failed image still places the member's marker, built with a null bitmap, and advances
        // the chain, so one bad image does not stop the rest.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            if (groupMode) {
                addGroupMarker(groupIndex, null);
                groupIndex++;
                if (members.size() > groupIndex) {
                    loadMemberImage(buildMemberImageUrl(members.get(groupIndex)));
                } else {
                    groupIndex = 0;
                    updateMapView();
                }
            } else {
                addGroupMarker(ownUserIndex, null);
                updateMapView();
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };

    /**
     * Places the event marker at groupIndex, advances the cursor and requests the next event
     * image. After the last event it hides the loading overlay and fits the camera to every
     * position collected.
     */
    Target eventPhotoTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Bitmap smallMarker = BitmapUtils.scaleBitmap(bitmap, 115,115);

            // Coordinates come as strings and are parsed here; an unparsable value throws inside
            // the Picasso callback.
            double lat = Double.parseDouble(displayedEvents.get(groupIndex).getGpsLatitud());
            double lng = Double.parseDouble(displayedEvents.get(groupIndex).getGpsLongitud());

            lastLatLng = new LatLng(lat, lng);
            boundsBuilder.include(lastLatLng);
            googleMap.addMarker(new MarkerOptions().position(lastLatLng)
                            .icon(buildMarkerIcon(requireContext(), displayedEvents.get(groupIndex).getCodDescripcion(), smallMarker)))
                            .setTag(displayedEvents.get(groupIndex));

            groupIndex++;

            if (displayedEvents.size() > groupIndex) {
                loadEventImage(buildEventImageUrl(displayedEvents.get(groupIndex)));
            } else {
                hideLoading();
                LatLngBounds bounds = boundsBuilder.build();

                // The fit box is 80% of the screen; example: on a 1080 x 2400 screen it is 864 x
                // 1920 pixels, with 1 pixel of padding.
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                int mapWidth = (int) (width - 0.2 * width);
                int mapHeight = (int) (height - height * 0.2);

                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, 1));

                if (groupMode) {groupListCard.setVisibility(View.VISIBLE);}
            }
        }

        // A failed image still gets a marker, with the default event icon, and the chain goes on
        // or finishes exactly as it does on success.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            double lat = Double.parseDouble(displayedEvents.get(groupIndex).getGpsLatitud());
            double lng = Double.parseDouble(displayedEvents.get(groupIndex).getGpsLongitud());
            lastLatLng = new LatLng(lat, lng);
            boundsBuilder.include(lastLatLng);
            googleMap.addMarker(new MarkerOptions().position(lastLatLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.defaulticonentorno)))
                            .setTag(displayedEvents.get(groupIndex));
            groupIndex++;

            if (displayedEvents.size() <= groupIndex) {
                hideLoading();
                LatLngBounds bounds = boundsBuilder.build();
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                int mapWidth = (int) (width - 0.2 * width);
                int mapHeight = (int) (height - height * 0.2);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, 1));
            } else {
                loadEventImage(buildEventImageUrl(displayedEvents.get(groupIndex)));
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };

    /**
     * Reads groupIndex in group mode and ownUserIndex otherwise, which matches the position
     * addGroupMarker receives from memberPhotoTarget. The anchor puts the point 80% down the
     * image, centered horizontally, on the member's position.
     */
    private MarkerOptions buildMarkerOptions(Bitmap smallMarker) {
        if (groupMode) {
            return new MarkerOptions()
                    .position(new LatLng(members.get(groupIndex).getLatitud(), members.get(groupIndex).getLongitud()))
                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                    .anchor(0.5f, 0.8f);
        } else {
            return new MarkerOptions()
                    .position(new LatLng(members.get(ownUserIndex).getLatitud(), members.get(ownUserIndex).getLongitud()))
                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                    .anchor(0.5f, 0.8f);
        }
    }

    /**
     * Updates the user's existing like record at likeId with the given check value and type. On
     * success it flips the matching event's like status and moves its count by one. Failures are
     * only logged, and nothing changes on screen.
     */
    private void putLike(String checkValue, String checkType) {
        JSONObject data = new JSONObject();
        try {
            data.put("evi_iCuentaId", RenvaTroApplication.getLoginData().getUser().getAccountId());
            data.put("Name", "EventosInformados");
            data.put("evi_cUsuarioNombre", RenvaTroApplication.getLoginData().getUser().getUserName());
            data.put("evi_cAlarma", selectedEvent.getRecAlarma());
            data.put("evi_cAlarmaDesc", selectedEvent.getCodDescripcion());
            data.put("evi_iCheck", checkValue);
            data.put("evi_iCheckType", checkType);
            data.put("evi_iDevice", RenvaTroApplication.getDeviceInfo().getDeviceId());
            data.put("evi_iRecId", selectedEvent.getRecIid());
            data.put("evi_iStatus", "0");
            data.put("evi_iUsuario", String.valueOf(RenvaTroApplication.getInstance().getAwccUserId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiClient.getBaseUrl() + "/Rest/eventosinformados/" + likeId;
        String accesskey = RenvaTroApplication.getReaderConfig().getAccessToken();

        Log.i("iteractionEvent", "PUT LIKE BODY -> " + data);

        PutRequest request = new PutRequest(
                url,
                "application/json",
                data.toString(),
                accesskey,
                new RequestCallback() {
                    @Override
                    public void onResult(boolean resultado, String respuesta) {
                        Log.i("iteractionEvent", "PUT LIKE RESULT -> " + resultado + "\nPUT LIKE RESPONSE -> " + respuesta);
                        if (resultado) {
                            for (int i = 0; i < displayedEvents.size(); i++) {
                                if (displayedEvents.get(i).getRecIid().equals(selectedEvent.getRecIid())) {
                                    // Example: a liked event with count "3" becomes unliked with
                                    // "2" and the plain icon; an unliked one with "3" becomes
                                    // liked with "4" and the pressed icon.
                                    if (displayedEvents.get(i).isStatusLike()) {
                                        displayedEvents.get(i).setCountLike(String.valueOf(Integer.parseInt(displayedEvents.get(i).getCountLike())-1));
                                        likeIcon.setImageResource(R.drawable.icon_event_me_sirve);
                                    } else {
                                        displayedEvents.get(i).setCountLike(String.valueOf(Integer.parseInt(displayedEvents.get(i).getCountLike())+1));
                                        likeIcon.setImageResource(R.drawable.icon_event_me_sirve_press);
                                    }
                                    displayedEvents.get(i).setStatusLike(!displayedEvents.get(i).isStatusLike());

                                    // A count of zero or less hides the counter instead of showing
                                    // "0".
                                    if (Integer.parseInt(displayedEvents.get(i).getCountLike()) > 0) {
                                        likeCountText.setText(displayedEvents.get(i).getCountLike());
                                        likeCountText.setVisibility(View.VISIBLE);
                                    } else {
                                        likeCountText.setVisibility(View.GONE);
                                    }

                                    break;
                                }
                            }
                        }
                    }
                });
        request.execute();
    }

    /**
     * Shows the distance from this device's member to the given point in the member info card.
     */
    private void showDistance(double latitud, double longitud) {
        distanceText.setText(formatDistance(latitud, longitud));
        distanceText.setVisibility(View.VISIBLE);
    }

    /**
     * Picks an icon by category keyword, testing the keywords in order against the lowercased
     * description; the first match wins. Because the text is lowercased, only keywords in
     * lowercase can match. With no match the marker uses the downloaded alarm image.
     */
    private BitmapDescriptor buildMarkerIcon(Context context, String recAlarmDescription, Bitmap smallMarker) {
        Bitmap icon;
        // The keywords are checked in order, on the lowercased description; the first match wins.
        if((recAlarmDescription.toLowerCase().contains(EnvironmentEventAdapter.KEYWORD_INSECURITY))) {
            icon = loadBitmapFromDrawable(context, R.drawable.icon_event_map_inseguridad);
            return BitmapDescriptorFactory.fromBitmap(icon);
        }
        if(recAlarmDescription.toLowerCase().contains(EnvironmentEventAdapter.KEYWORD_ACCIDENT)) {
            icon = loadBitmapFromDrawable(context, R.drawable.icon_event_map_accidente);
            return BitmapDescriptorFactory.fromBitmap(icon);
        }
        if(recAlarmDescription.toLowerCase().contains(EnvironmentEventAdapter.KEYWORD_FIRE)) {
            icon = loadBitmapFromDrawable(context, R.drawable.icon_event_map_incendio);
            return BitmapDescriptorFactory.fromBitmap(icon);
        }
        if(recAlarmDescription.toLowerCase().contains(EnvironmentEventAdapter.KEYWORD_LOST_PET)) {
            icon = loadBitmapFromDrawable(context, R.drawable.icon_event_map_mascota_perdida);
            return BitmapDescriptorFactory.fromBitmap(icon);
        }
        if(recAlarmDescription.toLowerCase().contains(EnvironmentEventAdapter.KEYWORD_LOST_OBJECT)) {
            icon = loadBitmapFromDrawable(context, R.drawable.icon_event_map_objeto_perdido);
            return BitmapDescriptorFactory.fromBitmap(icon);
        }
        if(recAlarmDescription.toLowerCase().contains(EnvironmentEventAdapter.KEYWORD_COMMUNITY_HELP)) {
            icon = loadBitmapFromDrawable(context, R.drawable.icon_event_map_ayuda_comunitaria);
            return BitmapDescriptorFactory.fromBitmap(icon);
        }
        else return BitmapDescriptorFactory.fromBitmap(smallMarker);
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn into a new ARGB_8888
     * bitmap of its intrinsic size, and a size of zero or below is raised to 1, so drawables
     * without an intrinsic size still give a 1 x 1 bitmap.
     */
    public static Bitmap loadBitmapFromDrawable(Context context, int drawableResId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1,
                    drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Runs GetEventMedia for the selected event's record id through the job executor and UI thread
     * instances. Errors and completion are ignored, so a failed request just leaves the carousel
     * and audio player hidden.
     */
    private void loadMediaFiles() {
        mediaRequest = new GetEventMedia(JobExecutor.getInstance(), UiThread.getInstance(), selectedEvent.getRecIid());
        mediaRequest.execute(new DefaultObserver<List<MediaFile>>() {
            @Override
            public void onNext(List<MediaFile> mediaFiles) {
                onMediaLoaded(mediaFiles);
            }

            @Override
            public void onComplete() {}

            @Override
            public void onError(Throwable t) {}
        });
    }

    /**
     * Sorts the files by type into fresh photo and audio lists and shows the carousel or the audio
     * player only when its list has entries.
     */
    public void onMediaLoaded(List<MediaFile> mediaFiles) {
        photoUrls = new ArrayList<>();
        audioUrls = new ArrayList<>();
        for (MediaFile media : mediaFiles) {
            // Types are matched exactly as written: JPG and MP4 go to the carousel, MP3 to the
            // player. Any other type, or a different letter case, is skipped.
            switch (media.getType()) {
                case "JPG":
                    photoUrls.add(media.getUrl());
                    break;
                case "MP3":
                    audioUrls.add(media.getUrl());
                    break;
                case "MP4":
                    photoUrls.add(media.getUrl());
                    break;
            }
        }

        if (photoUrls.size() != 0) {
            photoAdapter = new PhotoPagerAdapter(requireContext(), photoUrls);
            photoPager.setAdapter(photoAdapter);
            photoIndicator.setViewPager(photoPager);
            carouselCard.setVisibility(View.VISIBLE);
        }

        // replace leaves only one audio fragment in the container, even if an earlier one is still
        // there.
        if (audioUrls.size() != 0) {
            AudioPlayerFragment audioFragment = AudioPlayerFragment.newInstance(audioUrls);
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.flContainerAudio, audioFragment)
                    .commit();

            audioContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    // Once the member markers are placed, fits the map when there are no events or starts loading the event markers.
    private void updateMapView() {
        if (displayedEvents.size() < 1 && getContext() != null) {
            // The "nothing to show" toast appears only while the fragment is visible to the user.
            // setUserVisibleHint keeps this flag up to date.
            if (isVisibleToUser) {
                Toast.makeText(requireContext(), getString(R.string.no_info_to_show), Toast.LENGTH_LONG).show();
            }
            hideLoading();
            // build needs at least one included position; here the member markers placed earlier
            // supply it.
            LatLngBounds bounds = boundsBuilder.build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            int mapWidth = (int) (width - 0.2 * width);
            int mapHeight = (int) (height - height * 0.2);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, 1));
            if (groupMode) {
                groupListCard.setVisibility(View.VISIBLE);
            }
            return;
        }
        // groupIndex is 0 here, since onGroupToggleClick and the member chain reset it before this
        // point, so the event chain starts with the first event.
        if (!displayedEvents.isEmpty()) {
            loadEventImage(buildEventImageUrl(displayedEvents.get(groupIndex)));
        }
    }

    /**
     * Finds this device in members, records its index and starts loading its marker image, which
     * leads on to updateMapView. Then it sets each event's distance in kilometres from that member
     * and sorts the list nearest first. If no member has this device's IMEI, no image load starts
     * from here and ownUserIndex keeps its earlier value.
     */
    private void refreshNearbyList() {
        for (int i = 0; i < members.size(); i++) {
            if (RenvaTroApplication.getDeviceInfo().getImei().equals(members.get(i).getImei())){
                ownUserIndex = i;
                loadMemberImage(buildMemberImageUrl(members.get(i)));
                break;
            }
        }

        for (int i = 0; i < displayedEvents.size(); i++) {
            // Distance in kilometres: SphericalUtil returns metres, divided here by 1000, so 2500
            // m is stored as 2.5.
            double distance = SphericalUtil.computeDistanceBetween(new LatLng(members.get(ownUserIndex).getLatitud(), members.get(ownUserIndex).getLongitud()), new LatLng(Double.parseDouble(displayedEvents.get(i).getGpsLatitud()), Double.parseDouble(displayedEvents.get(i).getGpsLongitud())))/1000;
            displayedEvents.get(i).setDistance(distance);
        }
        // Sorting nearest first also sets the order in which event markers are placed and listed.
        Collections.sort(displayedEvents, (event1, event2) -> event1.getDistance().compareTo(event2.getDistance()));

        updateEventAdapter();
    }

    /**
     * Builds a new adapter over the live displayedEvents list, placed relative to this device's
     * member. A tap on a row opens the detail card from the list, not from the map.
     */
    private void updateEventAdapter() {
        EnvironmentEventAdapter eventAdapter = new EnvironmentEventAdapter(com.renvatro.android.smartpanicsNG.application.RenvaTroApplication.getInstance(), displayedEvents, members.get(ownUserIndex).getLatitud(), members.get(ownUserIndex).getLongitud(), position -> {
            selectedEvent = displayedEvents.get(position);
            likeId = Integer.parseInt(selectedEvent.getIdLike());
            showEventDetail(false);
        });
        eventsRecycler.setAdapter(eventAdapter);
    }

    /**
     * Fills the detail card from selectedEvent, hides the map or the list depending on where the
     * tap came from, and starts loading the event's media.
     */
    private void showEventDetail(Boolean openedFromMap) {
        EnvironmentEventAdapter.setEventIconAndColor(requireContext(), selectedEvent.getCodDescripcion(), alarmIcon, alarmIconCard);
        // Removes the "SMARTPANICS: " prefix from the alarm description before showing it.
        alarmText.setText(selectedEvent.getCodDescripcion().replace("SMARTPANICS: ", ""));
        eventDateText.setText(selectedEvent.getRecFechaHora());
        eventDistanceText.setText(formatDistance(Double.parseDouble(selectedEvent.getGpsLatitud()), Double.parseDouble(selectedEvent.getGpsLongitud())));
        observationsText.setText(selectedEvent.getRecObservaciones().trim());

        // The count and the pressed icon are only ever set here, never cleared; onCloseDetailClick
        // resets them.
        if (Integer.parseInt(selectedEvent.getCountLike()) > 0) {
            likeCountText.setText(selectedEvent.getCountLike());
            likeCountText.setVisibility(View.VISIBLE);
        }

        if (selectedEvent.isStatusLike()) {
            likeIcon.setImageResource(R.drawable.icon_event_me_sirve_press);
        }

        // Observations that are empty after trimming hide their text view; onCloseDetailClick
        // makes it visible again.
        if (observationsText.getText().equals("")) {
            observationsText.setVisibility(View.GONE);
        }

        // Remembers the origin so onCloseDetailClick knows whether to show the map or the list
        // again.
        if (openedFromMap) {
            returnToMap = true;
            mapCard.setVisibility(View.GONE);
        } else {
            listEventsCard.setVisibility(View.GONE);
        }
        detailEventCard.setVisibility(View.VISIBLE);
        loadMediaFiles();
    }

    /**
     * Each alarm code maps to a PNG served by the host's image handler, fetched through the
     * configured host and port.
     */
    private String buildEventImageUrl(EventRecord event) {
        return RenvaTroApplication.getServerConfig().getHost() +":"+ RenvaTroApplication.getServerConfig().getPort() + "/handler/getImage?u=/images/codala/"+event.getRecAlarma()+".png";
    }

    /**
     * Member images are served from the gallery path under the stored image name.
     */
    private String buildMemberImageUrl(MemberLocation member) {
        return RenvaTroApplication.getServerConfig().getHost() +":"+ RenvaTroApplication.getServerConfig().getPort() + "/gallery/" + member.getImgName();
    }

    /**
     * Measures from this device's member. Distances of 1 km or more are rounded to whole
     * kilometres, and anything shorter to whole metres. Examples: 2.6 km shows as 3 km, and 0.4567
     * km shows as 457 metres.
     */
    public String formatDistance(double latitud, double longitud) {
        double distance = SphericalUtil.computeDistanceBetween(new LatLng(members.get(ownUserIndex).getLatitud(), members.get(ownUserIndex).getLongitud()), new LatLng(latitud, longitud))/1000;
        String result;
        String to_distance = requireContext().getString(R.string.to_distance);
        String mts = requireContext().getString(R.string.mts);
        String km = requireContext().getString(R.string.km);
        if (distance >= 1 ) {
            int kilometers = (int)Math.round(distance);
            result = to_distance + " " + kilometers + " " + km;
        } else {
            int meters = (int)Math.round(distance * 1000);
            result = to_distance + " " + meters + " " + mts;
        }
        return result;
    }

    /**
     * Counts every record for this event with check 1 and type 0 as a like, and stores the total
     * as the event's count. If one of the event's records belongs to this user and has a type
     * below 1, its id becomes the event's idLike, and the event is marked liked only when that
     * record is an active like.
     */
    private void applyLikeState (EventRecord event) {
        int likeCount = 0;

        for (int j = 0; j < eventsResponse.getRows().size(); j++) {
            // Record ids are compared as integers, parsing the event's id string.
            if (eventsResponse.getRows().get(j).getiRecId() == Integer.parseInt(event.getRecIid())) {
                if (eventsResponse.getRows().get(j).getiCheck() == 1 && eventsResponse.getRows().get(j).getiCheckType() == 0) {
                    likeCount++;
                }
                // This user's record is identified through the stored user id. A type below 1 includes
                // -1 (unliked), so the id is kept even for a withdrawn like, and a later tap PUTs
                // to it instead of POSTing a new one.
                if (eventsResponse.getRows().get(j).getiUsuario() == RenvaTroApplication.getInstance().getAwccUserId() && eventsResponse.getRows().get(j).getiCheckType() < 1) {
                    // Removes ".0" from the id text, for example "57.0" becomes "57", so later
                    // Integer.parseInt calls on idLike succeed.
                    event.setIdLike(eventsResponse.getRows().get(j).getId().replace(".0", ""));
                    Log.i("iteractionEvent", "El evento tiene ID");
                    if (eventsResponse.getRows().get(j).getiCheck() == 1 && eventsResponse.getRows().get(j).getiCheckType() == 0) {
                        event.setStatusLike(true);
                        Log.i("iteractionEvent", "El evento tiene status TRUE");
                    }
                }
            }
        }
        // The count is written even when it is zero, replacing whatever count the event arrived
        // with.
        event.setCountLike(String.valueOf(likeCount));
    }

    /**
     * First link of the chain: loads every like and report record, without an access token. The
     * next step, loadNearbyAlarms, runs whether or not this fetch succeeded.
     */
    private void fetchEventsResponse() {
        String url = ApiClient.getBaseUrl() + "/Rest/eventosinformados";

        RequestCallback callback = new RequestCallback() {
            @Override
            public void onResult(boolean resultado, String respuesta) {
                if (resultado) {
                    Log.i("iteractionEvent", "URL -> " + url + "\nResponse -> " + respuesta);
                    Gson gson = new Gson();
                    eventsResponse = gson.fromJson(respuesta, EventsResponse.class);
                    Log.i("iteractionEvent", "CANTIDAD EVENTOS INFORMADOS -> " + eventsResponse.getRows().size());
                } else {
                    // An empty response object keeps loadNearbyAlarms from reading a null
                    // eventsResponse.
                    eventsResponse = new EventsResponse();
                }
                loadNearbyAlarms();
            }
        };

        GetRequest request = new GetRequest(url, null, callback);
        request.execute();
    }

    /**
     * Composes the member's image and user name into one marker bitmap, adds its position to the
     * bounds and places it tagged with the member. Nothing is added once the fragment has no
     * context.
     */
    private void addGroupMarker(int position, Bitmap smallMarker) {
        if (getContext() != null) {
            Bitmap customMarker = MarkerBitmapFactory.Companion.create(requireContext(), smallMarker, members.get(position).getUser(), 0L);
            boundsBuilder.include(new LatLng(members.get(position).getLatitud(), members.get(position).getLongitud()));
            lastMarkerOptions = buildMarkerOptions(customMarker);
            googleMap.addMarker(lastMarkerOptions).setTag(members.get(position));
        }
    }

    /**
     * Wires every click and check listener to the handlers above. It needs all views already
     * bound, so onCreateView calls it after the lookups.
     */
    private void setupListeners() {
        showGroupCard.setOnClickListener(v -> onGroupToggleClick(v));
        closeInfoCardIcon.setOnClickListener(v -> onCloseInfoClick(v));
        listEventsButtonCard.setOnClickListener(v -> onListEventsClick(v));
        closeListEventsIcon.setOnClickListener(v -> onCloseListClick(v));
        closeDetailIcon.setOnClickListener(v -> onCloseDetailClick(v));
        myPosCard.setOnClickListener(v -> onMyPosClick(v));
        reportCard.setOnClickListener(v -> onReportClick(v));
        reportEventLayout.setOnClickListener(v -> onReportEventClick(v));
        // The button disables itself before posting so repeated taps send nothing more. Reasons
        // map to checkType "1", "2" and "3" in radio order, and "" when none is checked.
        reportButton.setOnClickListener(v -> {
            reportButton.setEnabled(false);
            reportButton.setCardBackgroundColor(requireContext().getColor(R.color.buttonDisabled));
            postEventReport( contentInappropriateRadio.isChecked() ? "1" :
                            offensiveInfoRadio.isChecked() ? "2" :
                            engagementRadio.isChecked() ? "3" : "");
        });
        shareCard.setOnClickListener(v -> onShareClick(v));
        acceptCard.setOnClickListener(v -> onAcceptFilterClick(v));
        infoContentLayout.setOnClickListener(v -> onInfoContentClick(v));
        closeReportInfoIcon.setOnClickListener(v -> onCloseReportInfoClick(v));
        eventsCard.setOnClickListener(v -> onFunctionsClick(v));
        filterIcon.setOnClickListener(v -> onFilterClick(v));
        closeFilterIcon.setOnClickListener(v -> onCloseFilterClick(v));
        likeCard.setOnClickListener(v -> onLikeClick(v));

        contentInappropriateRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onContentInappropriateChecked(buttonView, isChecked));
        offensiveInfoRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onOffensiveInfoChecked(buttonView, isChecked));
        engagementRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onEngagementChecked(buttonView, isChecked));
        distanceRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onDistanceSortChecked(buttonView, isChecked));
        newestRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onNewestSortChecked(buttonView, isChecked));
        oldestRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onOldestSortChecked(buttonView, isChecked));
        myGroupCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onMyGroupChecked(buttonView, isChecked));
    }

    /**
     * Opens the functions tab through a static call on HomeActivity.
     */
    private static void onFunctionsClick(View v) {
        HomeActivity.showFunctionsTab();
    }

    /**
     * Sorts both lists nearest first. When the own-first view is showing, the flag is turned off
     * so toggleEventsOrder re-applies own-first ordering to the sorted list and turns the flag
     * back on; otherwise only the adapter is rebuilt.
     */
    private void onDistanceSortChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            Collections.sort(allEvents, (event1, event2) -> event1.getDistance().compareTo(event2.getDistance()));
            Collections.sort(displayedEvents, (event1, event2) -> event1.getDistance().compareTo(event2.getDistance()));
            if (showAllEvents) {
                showAllEvents = !showAllEvents;
                toggleEventsOrder();
            } else {
                updateEventAdapter();
            }
        }
    }

    /**
     * Same flow as the distance sort, ordering newest first by comparing the date-time strings in
     * reverse.
     */
    private void onNewestSortChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            Collections.sort(allEvents, (event1, event2) -> event2.getRecFechaHora().compareTo(event1.getRecFechaHora()));
            Collections.sort(displayedEvents, (event1, event2) -> event2.getRecFechaHora().compareTo(event1.getRecFechaHora()));
            if (showAllEvents) {
                showAllEvents = !showAllEvents;
                toggleEventsOrder();
            } else {
                updateEventAdapter();
            }
        }
    }

    /**
     * Same flow as the distance sort, ordering oldest first by comparing the date-time strings.
     */
    private void onOldestSortChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            Collections.sort(allEvents, (event1, event2) -> event1.getRecFechaHora().compareTo(event2.getRecFechaHora()));
            Collections.sort(displayedEvents, (event1, event2) -> event1.getRecFechaHora().compareTo(event2.getRecFechaHora()));
            if (showAllEvents) {
                showAllEvents = !showAllEvents;
                toggleEventsOrder();
            } else {
                updateEventAdapter();
            }
        }
    }

    /**
     * Every change of the checkbox, checked or not, flips the list between the full order and the
     * own-first order.
     */
    private void onMyGroupChecked(CompoundButton buttonView, boolean isChecked) {
        toggleEventsOrder();
    }

    /**
     * Keeps the visibility hint so updateMapView knows whether its no-data toast should appear.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
    }

    /**
     * A null location leaves the stored coordinates unchanged, at 0.0 if no fix ever arrived.
     */
    private void onLocationUpdated(Location location) {
        if (location != null) {
            currentLongitude = location.getLongitude();
            currentLatitude = location.getLatitude();
        }
    }

}
