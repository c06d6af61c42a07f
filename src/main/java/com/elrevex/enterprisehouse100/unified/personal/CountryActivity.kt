/*
 * Lets the user pick a country or region and returns it to the caller as a Serializable "Country"
 * extra with RESULT_OK. On creation it requests the country list from the server and groups the
 * countries by pinYinFirst into sections sorted with an English collator. It then shows them in a
 * list indexed by a side letter bar. Typing in the search box switches to a second list filled by
 * a background thread. The handler brings grouped data (what 10), search results (what 20) and
 * delayed searches (what 30) back to the main thread.
 */
package com.elrevex.enterprisehouse100.unified.personal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.unified.personal.adapter.CountryAdapter
import com.elrevex.enterprisehouse100.unified.personal.adapter.CountryListAdapter
import com.elrevex.enterprisehouse100.unified.personal.bean.Country
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.EmptyLayout
import com.elrevex.enterprisehouse100.view.SideBar
import java.io.Serializable
import java.text.Collator
import java.util.Locale

class CountryActivity : BaseActivity(), View.OnClickListener {
    /**
     * Full list from the server; grouping, each search and the empty-state check of the grouped
     * view all read from it.
     */
    private val countries = ArrayList<Country>()
    private val searchResults = ArrayList<Country>()
    /**
     * Distinct first letters, filled by groupCountries and given to the adapter and the SideBar;
     * both lists are sorted with the same collator, so index i here is the key of group i.
     */
    private val pinYinFirsts = ArrayList<String>()
    private lateinit var listAdapter: CountryListAdapter
    private lateinit var searchAdapter: CountryAdapter
    private lateinit var emptyLayout: EmptyLayout
    /**
     * Passed to both adapters; defaults to true when the extra is missing.
     */
    private var showCell = true
    /**
     * Time the last search started, used to throttle searches to one per 200 ms.
     */
    private var lastSearchTime: Long = 0
    /**
     * Handler() binds to the looper of the thread creating the activity, so messages sent from the
     * search thread are handled there.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                10 -> {
                    hideWaitDialog()
                    // Unchecked cast of the list built by groupCountries.
                    val counties = msg.obj as ArrayList<List<Country>>
                    listAdapter.setGroups(counties)
                    listAdapter.setLetters(pinYinFirsts)
                    findViewById<SideBar>(R.id.country_list_sb).setLetter(pinYinFirsts)
                }
                20 -> {
                    searchResults.clear()
                    val cities = msg.obj as ArrayList<Country>
                    if (cities.size > 0) {
                        searchResults.addAll(cities)
                    }
                    searchAdapter.setData(searchResults)
                    applyEmptyState(searchResults, false)
                    // A non-empty result switches to the result list; an empty one leaves the
                    // views as they are while the empty layout shows its no-data text.
                    if (searchResults.size > 0) {
                        onResetClicked()
                    }
                }
                30 -> {
                    // Stamping the time here makes the next change within 200 ms of this delayed
                    // search be throttled again.
                    lastSearchTime = System.currentTimeMillis()
                    searchCountries(msg.obj as String)
                }
                else -> {
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country)
        showCell = intent.getBooleanExtra("showCell", true)
        initViews()
        // Starts loading the country list at once; onClick calls the same method again when
        // layout_empty_tv_sure is clicked.
        releaseVelocityTracker()
    }

    private fun initViews() {
        setImmerseLayout(findViewById(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        findViewById<ImageView>(R.id.toolbar_iv_left).setOnClickListener(this)
        findViewById<ImageView>(R.id.country_iv_clean).setOnClickListener(this)
        emptyLayout = EmptyLayout(this)
        // This activity is passed as the listener, and onClick handles the retry by reloading.
        emptyLayout.setup("获取国家/地区数据失败", "重新获取", this)
        findViewById<SideBar>(R.id.country_list_sb).setTextColor(ContextCompat.getColor(this, R.color.text_blue))
        findViewById<SideBar>(R.id.country_list_sb).setTextColorSelect(ContextCompat.getColor(this, R.color.text_red))
        findViewById<EditText>(R.id.country_et_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (StringUtils.isNotEmpty(s.toString())) {
                    // Switches to the result list before the search finishes.
                    onResetClicked()
                    val currentTime = System.currentTimeMillis()
                    // Searches at most once per 200 ms; a change arriving sooner is searched
                    // 200 ms later unless a newer change replaces it.
                    handler.removeMessages(30)
                    if (currentTime - lastSearchTime > 200) {
                        lastSearchTime = currentTime
                        searchCountries(s.toString())
                    } else {
                        // Example: last search at 1000 ms and a change at 1150 ms gives 150, not
                        // above 200, so the search is posted for 1350; a change at 1300 removes it
                        // and posts one for 1500.
                        handler.sendMessageDelayed(handler.obtainMessage(30, s.toString()), 200)
                    }
                } else {
                    // An empty box cancels any pending search and returns to the grouped list.
                    handler.removeMessages(30)
                    onSureClicked()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        findViewById<SideBar>(R.id.country_list_sb).setOnLetterChangedListener(object : SideBar.OnLetterChangedListener {
            override fun onLetterChanged(position: Int, letter: String) {
                findViewById<TextView>(R.id.country_tv_sb_flag).visibility = View.VISIBLE
                // Shows the touched letter in the overlay and jumps the list to the position the
                // SideBar reports.
                findViewById<TextView>(R.id.country_tv_sb_flag).text = letter
                findViewById<ListView>(R.id.country_lv_station_list).setSelection(position)
            }

            override fun onLetterReleased() {
                findViewById<TextView>(R.id.country_tv_sb_flag).visibility = View.GONE
            }
        })
        // Given the same pinYinFirsts list object that groupCountries fills later.
        listAdapter = CountryListAdapter(this, pinYinFirsts, showCell)
        findViewById<ListView>(R.id.country_lv_station_list).adapter = listAdapter
        searchAdapter = CountryAdapter(this, searchResults, "", showCell, true)
        findViewById<ListView>(R.id.country_lv_search_result).adapter = searchAdapter
    }

    /**
     * Shows the grouped list and side bar, hides the search list and clear button, and bases the
     * empty state on the full list.
     */
    private fun onSureClicked() {
        findViewById<ListView>(R.id.country_lv_station_list).visibility = View.VISIBLE
        findViewById<SideBar>(R.id.country_list_sb).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.country_iv_clean).visibility = View.GONE
        findViewById<ListView>(R.id.country_lv_search_result).visibility = View.GONE
        applyEmptyState(countries, false)
    }

    /**
     * Only changes visibility; the result list contents come from the handler.
     */
    private fun onResetClicked() {
        findViewById<ListView>(R.id.country_lv_station_list).visibility = View.GONE
        findViewById<SideBar>(R.id.country_list_sb).visibility = View.GONE
        findViewById<ImageView>(R.id.country_iv_clean).visibility = View.VISIBLE
        findViewById<ListView>(R.id.country_lv_search_result).visibility = View.VISIBLE
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.layout_empty_tv_sure -> releaseVelocityTracker()
            R.id.country_iv_clean -> {
                // Emptying the text also makes the watcher cancel any pending search.
                findViewById<EditText>(R.id.country_et_search).setText("")
                onSureClicked()
            }
            else -> {
            }
        }
    }

    private fun releaseVelocityTracker() {
        // Requests the country list with a tag built from the class name.
        val request = RequestFactory.get<ResultResponse<List<Country>>>(ApiUrls.contactCountryInfoUrl("")).tag("${javaClass.simpleName}_get_country") as GetRequest<ResultResponse<List<Country>>>
        request.execute(object : DialogCallback<ResultResponse<List<Country>>>(this@CountryActivity, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<Country>>>) {
                val data: ResultResponse<List<Country>> = response.body() as ResultResponse<List<Country>>
                if (data.data != null) {
                    // Appends to countries; null data leaves the list unchanged, so the no-data
                    // state appears.
                    countries.addAll(data.data)
                }
                applyEmptyState(countries, false)
                // Grouping runs only after a successful response.
                groupCountries()
            }

            override fun onError(response: HttpResponse<ResultResponse<List<Country>>>) {
                // Any code other than 200 shows the network-failure text; otherwise the emptiness
                // of the list decides.
                applyEmptyState(countries, response.code() != 200)
            }
        })
    }

    /**
     * The network error takes precedence over the empty list; otherwise the empty layout is
     * hidden.
     */
    private fun applyEmptyState(data: List<Country>, isNetError: Boolean) {
        when {
            isNetError -> emptyLayout.show(View.VISIBLE, "网络连接失败", "重新获取")
            data.isEmpty() -> emptyLayout.show(View.VISIBLE, "暂无国家/地区数据")
            else -> emptyLayout.show(View.GONE)
        }
    }

    private fun groupCountries() {
        // Maps each first letter to its countries; for pinYinFirst values A, B, A the map becomes
        // A to [first, third] and B to [second].
        val gcts = HashMap<String, ArrayList<Country>>()
        val len = countries.size
        for (i in 0 until len) {
            // Runs on each country before its pinYinFirst is read here and before the search reads
            // its pinyin fields.
            countries[i].setPinYin(countries[i].country)
            if (gcts.containsKey(countries[i].pinYinFirst)) {
                val gc = gcts[countries[i].pinYinFirst]
                gc?.add(countries[i])
            } else {
                val gc = ArrayList<Country>()
                gc.add(countries[i])
                gcts[countries[i].pinYinFirst] = gc
            }
        }
        val counties = ArrayList<ArrayList<Country>>()
        // HashMap order is unspecified, so both lists are sorted afterwards.
        for (key: String in gcts.keys) {
            pinYinFirsts.add(key)
            val gc = gcts[key]
            if (gc != null) {
                counties.add(gc)
            }
        }
        val collator = Collator.getInstance(Locale.ENGLISH)
        // Each group is created holding one country, so o1[0] always exists; groups keyed B and A
        // end up in order A, B.
        counties.sortWith(Comparator { o1, o2 -> collator.compare(o1[0].pinYinFirst, o2[0].pinYinFirst) })
        pinYinFirsts.sortWith(Comparator { o1, o2 -> collator.compare(o1, o2) })
        // Sent as what 10, which fills the list adapter and the SideBar.
        val message = handler.obtainMessage()
        message.what = 10
        message.obj = counties
        handler.sendMessage(message)
    }

    private fun searchCountries(text: String) {
        // Each search runs on a new thread and posts its results as what 20, because Android views
        // must be changed on the main thread.
        object : Thread() {
            override fun run() {
                val citiesResult = ArrayList<Country>()
                for (i in countries.indices) {
                    val gc = countries[i]
                    // Chinese input matches the Chinese name; other input matches English name, pinyin or two-letter code
                    if (StringUtils.containsChinese(text)) {
                        if (StringUtils.isNotEmpty(gc.country)) {
                            if (gc.country.contains(text))
                                citiesResult.add(countries[i])
                        }
                    } else {
                        // Non-Chinese input goes through toPinyin first; matching ignores case
                        // except in the equality checks, and two_code is tried only when
                        // non-empty.
                        val filterText = CityCodeHelper.toPinyin(text)
                        if (gc.en_name.contains(filterText, true) || gc.en_name == filterText
                                || gc.pinYinFull.contains(filterText, true) || gc.pinYinFull == filterText
                                || gc.pinYinShort.contains(filterText, true) || gc.pinYinShort == filterText
                                || (StringUtils.isNotEmpty(gc.two_code) && gc.two_code.contains(filterText, true))) {
                            citiesResult.add(countries[i])
                        }
                    }
                }
                val message = handler.obtainMessage()
                message.what = 20
                message.obj = citiesResult
                handler.sendMessage(message)
            }
        }.start()
    }

    /**
     * Returns the chosen country to the caller and closes the screen.
     */
    fun selectCountry(country: Country) {
        val intent = Intent()
        intent.putExtra("Country", country as Serializable)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
