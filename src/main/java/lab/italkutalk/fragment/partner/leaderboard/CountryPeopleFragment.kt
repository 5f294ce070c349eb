/*
 * Shows online users grouped by country on a Google Map, in a ListView of regions and in a
 * horizontal strip of avatars. Country names and coordinates come from string-array resources in
 * onCreate, and server data arrives through update as a LeaderboardCountryRes. Map readiness and
 * data arrival can happen in either order: onMapReady returns early until countryRes is set, and
 * update only calls onMapReady once mMap exists. Marker taps and action-bar taps go through
 * moveToCountry, which simulates a tap on the matching list row; that row handler zooms in,
 * redraws a single marker and refills avatarList.
 */
package lab.italkutalk.fragment.partner.leaderboard

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.adapter.CountryPeopleAdapter
import lab.italkutalk.adapter.CountryPeopleAvatarAdapter
import lab.italkutalk.adapter.CountryPeopleMapInfoAdapter
import lab.italkutalk.data.leaderboard.LeaderboardCountryRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.CustomActionBar

class CountryPeopleFragment : ObserverFragment(), OnMapReadyCallback{

    private var mMap: GoogleMap? = null
    private var mapView :SupportMapFragment?=null
    private var lastClickMarker:Marker?=null
    /**
     * List position of the currently selected row, or -1 when none is selected. A repeated tap on
     * the same row then only re-centers the map, with no redraw and no reshuffle.
     */
    private var lastClickRegion = -1
    internal lateinit var countryRes:LeaderboardCountryRes.Result
    /**
     * Zero-based and parallel to countryLatLngList, while the server's regionIndex is 1-based, so
     * lookups subtract 1.
     */
    private val region = ArrayList<String>()
    private val countryLatLngList = ArrayList<LatLng>()
    private val avatarList = ArrayList<String>()
    private lateinit var avatarAdapter:CountryPeopleAvatarAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        region.addAll(mActivity.resources.getStringArray(R.array.countries))
        // Each entry has the form "latitude, longitude"
        mActivity.resources.getStringArray(R.array.country_lat_lng).forEach {latLng->
            Regex(", ").find(latLng)?.range?.let { range ->
                LatLng(latLng.subSequence(0,range.first).toString().toDouble(),latLng.subSequence(range.last,latLng.length).toString().toDouble()).run {
                    countryLatLngList.add(this)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_country_people,container,false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view!!.findViewById<TextView>(R.id.tv_people_region).setOnClickListener {
            if(::countryRes.isInitialized) moveToCountry(countryRes.userRegionIndex)
        }
        setActionbar()
        initAvatarRecyclerView()
        // The map is a child fragment of this layout, and getMapAsync calls onMapReady once the
        // map is usable.
        mapView = childFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment
        mapView?.getMapAsync(this)
        DataManager.getInstance().getLocalData(LeaderboardCountryRes::class.java)
        DataManager.getInstance().doLeaderboardCountry()
    }

    override fun onDestroyView() {
        mMap?.clear()
        mapView?.onDestroy()

        // Once mMap is null, a later update stops before onMapReady.
        mMap = null
        mapView=null
        super.onDestroyView()
    }

    /**
     * Called by the Maps SDK and again by update after each successful response. The markers and
     * listeners are rebuilt from scratch, so repeated calls replace state rather than adding to
     * it.
     */
    override fun onMapReady(map: GoogleMap) {
        mMap = map
        if(!::countryRes.isInitialized) return
        lastClickRegion=-1
        map.clear()
        map.setMaxZoomPreference(6f)
        map.setMinZoomPreference(0f)
        map.uiSettings?.isRotateGesturesEnabled=false
        map.uiSettings?.isCompassEnabled=false
        map.setInfoWindowAdapter(CountryPeopleMapInfoAdapter(mActivity,countryRes.region))
        // Zoom 0 shows the whole world before any region is selected.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(24.166504, 119.448107),0f))
        // Returning true consumes the tap, so the SDK's default camera move and info window do not
        // run. moveToCountry drives the selection through the list instead.
        map.setOnMarkerClickListener {marker->
            if(marker.tag is Int) moveToCountry(marker.tag as Int)
            true
        }
        map.setOnInfoWindowClickListener {
            avatarList.shuffle()
            avatarAdapter.notifyDataSetChanged()
        }
        // A tap on empty map returns to the overview. It unlocks zoom back to the 0–6 range,
        // empties the avatars and draws one marker per region, as the initial drawing below does.
        map.setOnMapClickListener {
            lastClickRegion=-1
            mMap?.clear()
            mMap?.setMaxZoomPreference(6f)
            mMap?.setMinZoomPreference(0f)
            avatarList.clear()
            avatarAdapter.notifyDataSetChanged()
            countryRes.region.forEach {
                val regionIndex = it.regionIndex-1
                countryLatLngList.getOrNull(regionIndex)?.let { latLng ->
                    val  options=MarkerOptions().position(LatLng(latLng.latitude,latLng.longitude)).icon(getMarkerBitmap(50, 65))
                    // Storing regionIndex+1 restores the server's 1-based index, so moveToCountry
                    // can compare the tag directly with regionIndex.
                    map.addMarker(options).apply {
                        this.tag=regionIndex+1
                    }
                }
            }
        }
        view!!.findViewById<TextView>(R.id.tv_people_region).text = getString(R.string.online_user_from_region,countryRes.peopleTotal,countryRes.region.size)
        countryRes.region.forEach {
            val regionIndex = it.regionIndex-1
            countryLatLngList.getOrNull(regionIndex)?.let { latLng ->
                val  options=MarkerOptions().position(LatLng(latLng.latitude,latLng.longitude)).icon(getMarkerBitmap(50, 65))
                map.addMarker(options).apply {
                    this.tag=regionIndex+1
                }
            }
        }
        view!!.findViewById<ListView>(R.id.listView).setOnItemClickListener { _, _, position, _ ->
            val regionIndex = countryRes.region[position].regionIndex-1
            val latLng = countryLatLngList.getOrElse(regionIndex) { LatLng(24.166504, 119.448107) }
            // Locking min and max zoom to 3 keeps the user at country level until a map tap
            // unlocks it.
            mMap?.setMaxZoomPreference(3f)
            mMap?.setMinZoomPreference(3f)
            mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,3f))
            // Scrolling by a negative quarter of the map height, for example -200 for an 800 px
            // map, moves the camera up. The marker then sits below the center, leaving room for
            // its info window.
            mapView?.view?.let {v->
                mMap?.moveCamera(CameraUpdateFactory.scrollBy(0f, -(v.height / 4).toFloat()))
            }
            if(lastClickRegion!=position) {
                lastClickRegion = position

                mMap?.clear()
                val options =MarkerOptions().title(region.getOrNull(regionIndex))
                    .snippet(countryRes.region[position].peopleTotal.toString()).position(LatLng(latLng.latitude, latLng.longitude))
                    .icon(getMarkerBitmap(50, 65))

                map.addMarker(options).apply {
                    this.tag = regionIndex + 1
                    this.showInfoWindow()
                }
                avatarList.clear()
                // The strip shows avatars from every entry in learn for this region, shuffled.
                countryRes.region[position].learn.forEach{
                    avatarList.addAll(it.avatar)
                }
                avatarList.shuffle()
                avatarAdapter.notifyDataSetChanged()
            }
        }

        // Selects the first region automatically once the markers exist.
        countryRes.region.firstOrNull()?.let { moveToCountry(it.regionIndex) }
    }

    override fun update(o: Observable?, arg: Any?) {
        // Observer callbacks may run off the main thread, so UI work is posted with runOnUiThread.
        // Only status 0 is applied, and any other response is ignored.
        when(arg) {
            is LeaderboardCountryRes-> {
                mActivity.runOnUiThread {
                    if (arg.status == 0) {
                        countryRes = arg.result
                        view!!.findViewById<ListView>(R.id.listView)?.let { it.adapter = CountryPeopleAdapter(mActivity, countryRes.region) }
                        // If the map is not ready yet, getMapAsync's later onMapReady call draws
                        // the markers with the data stored here.
                        val map = mMap?:return@runOnUiThread
                        onMapReady(map)
                    }
                }
            }
        }
    }

    private fun setActionbar() {
        view!!.findViewById<CustomActionBar>(R.id.CustomActionBar).run {
            setTitle(getString(R.string.title_online_people))
            setImage(1,R.drawable.marker_blue)?.setOnClickListener {
                if(::countryRes.isInitialized) moveToCountry(countryRes.userRegionIndex)
            }
        }
    }

    /**
     * region is the server's 1-based regionIndex. The method needs mMap because the list's item
     * listener is only installed in onMapReady. For every row whose regionIndex matches, it fires
     * that listener through performItemClick and scrolls the list to the row.
     */
    private fun moveToCountry(region: Int) {
        if(mMap!=null) {
            countryRes.region.forEachIndexed { index, res ->
                if (res.regionIndex == region) {
                    view!!.findViewById<ListView>(R.id.listView).run {
                        val childAt = getChildAt(index)
                        val listAdapter = adapter ?: return
                        performItemClick(childAt, index, listAdapter.getItemId(index))
                        setSelection(index)
                    }
                }
            }
        }
    }

    /**
     * Tapping an avatar reshuffles the strip, as tapping the info window does.
     */
    private fun initAvatarRecyclerView(){
        val layoutManager = LinearLayoutManager(mActivity).apply { orientation = LinearLayoutManager.HORIZONTAL }
        avatarAdapter = CountryPeopleAvatarAdapter(avatarList).apply {
            setAvatarAdapterListener(object : CountryPeopleAvatarAdapter.AvatarAdapterListener{
                override fun onAvatarClick() {
                    avatarList.shuffle()
                    avatarAdapter.notifyDataSetChanged()
                }
            })
        }
        view!!.findViewById<RecyclerView>(R.id.rv_avatar).run {
            this.layoutManager = layoutManager
            adapter = avatarAdapter
        }
    }

    /**
     * Decodes the marker drawable on every call and scales it to width×height pixels without
     * filtering.
     */
    private fun getMarkerBitmap(width:Int,height:Int): BitmapDescriptor {
        val imageBitmap = BitmapFactory.decodeResource(mActivity.resources, R.drawable.marker)
        val smallMarker = Bitmap.createScaledBitmap(imageBitmap, width, height, false)
        return BitmapDescriptorFactory.fromBitmap(smallMarker)
    }
}
