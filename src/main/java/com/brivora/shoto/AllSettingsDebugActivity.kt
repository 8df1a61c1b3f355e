/*
 * Lists every Boolean entry in the app's shared preferences, one row per key with a radio button
 * that flips it. onCreate takes a one-time snapshot of the preferences, keeps only Boolean values
 * and hands the key/value pairs to SettingsAdapter. The adapter uses the pairs only for their
 * keys: it reads the live stored value when a row is bound and again on each click. Keys written
 * after the screen opens appear only once the activity is created again.
 */
package com.brivora.shoto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brivora.shoto.lib.util.PreferencesUtil
import com.brivora.shoto.views.BaseRecyclerView
import com.brivora.shoto.views.textViews.BaseTextView

class AllSettingsDebugActivity : AbstractAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_all_settings_preference_debug)
        // The list follows the map's iteration order; with no Boolean entries it is empty and no
        // rows are shown.
        val booleanPreferences = PreferencesUtil.getPreferences().all.filter { it.value is Boolean }.toList()

        val rv = findViewById<BaseRecyclerView>(R.id.rv)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = SettingsAdapter(booleanPreferences)
    }

    class SettingsAdapter(val data: List<Pair<String, *>>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return AllSettingsVH(
                LayoutInflater.from(parent.context).inflate(R.layout.item_all_settings_debug, parent, false)
            )
        }

        override fun getItemCount() = data.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = data[position]
            item.apply {
                // The cast holds because onCreateViewHolder only ever creates AllSettingsVH.
                val vh = holder as AllSettingsVH
                vh.tvTitle.text = first

                // Reads the stored value rather than the snapshot, so a row toggled earlier still
                // shows its current state after being scrolled away and rebound; false if the key
                // is gone.
                vh.rb.isChecked =
                    (PreferencesUtil.getPreferences().getBoolean(first, false))

                // Toggles the stored value under the row's key and shows it on the button.
                vh.rb.setOnClickListener {
                    // The state comes from preferences, not the button, so setting isChecked
                    // overrides whatever checked state the tap itself left on the radio button.
                    val newValue = !PreferencesUtil.getPreferences().getBoolean(first, false)
                    (it as AppCompatRadioButton).isChecked = newValue
                    PreferencesUtil.getPreferences().edit()
                        .putBoolean(first, newValue).apply()
                }

            }
        }

        /**
         * Caches the title and button views so each bind skips the lookups.
         */
        class AllSettingsVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvTitle = itemView.findViewById<BaseTextView>(R.id.tvTitle)
            val rb = itemView.findViewById<AppCompatRadioButton>(R.id.rb)
        }
    }

}
