/*
 * Shows a list of providers parsed with Gson from the providers extra, each labelled by dealer,
 * else IP, else empty. A tap returns that provider, serialized to JSON again, and closes the
 * screen.
 */
package com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smartpanics.android.MakroAPP2.R
import providers.Provider

/**
 * Lists the providers handed over as JSON (extra providersKey); the one tapped goes back as JSON
 * under selectedProviderKey with RESULT_OK.
 */
class SelectProviderActivity : AppCompatActivity() {

    companion object {
        val providersKey = "providers"
        val providerIdKey = "providerId"
        val selectedProviderKey = "selectedProvider"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_provider_activity)
        val type = object : TypeToken<List<Provider>>() {}.type
        val providers: List<Provider> =
            Gson().fromJson<List<Provider>>(intent.getStringExtra(providersKey), type) ?: emptyList()
        val list = findViewById<ListView>(R.id.lvProviders)!!
        list.adapter = ArrayAdapter(this, R.layout.spinner_item, providers.map { it.dealer ?: it.ip ?: "" })
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra(selectedProviderKey, Gson().toJson(providers[position])))
            finish()
        }
    }
}
