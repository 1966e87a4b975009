/*
 * A RecyclerView adapter for the device picker. Each row shows a device's RD service package name.
 * Tapping a row hands that device to the listener, which decides what happens next.
 */
package com.lordafen.scandata

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** One row per device, showing its RD service package; a tap on a row selects the device. */
class DeviceAdapter(
    private val context: Context,
    private val devices: List<AepsDeviceList>,
    private val listener: OnDeviceItemClickListener
) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

    interface OnDeviceItemClickListener {
        fun onDeviceSelected(device: AepsDeviceList)
    }

    class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Looked up once per holder, so binding a row does no view search.
         */
        val deviceName: TextView = view.findViewById(R.id.deviceName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder =
        DeviceViewHolder(LayoutInflater.from(context).inflate(R.layout.item_device, parent, false))

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val device = devices[position]
        holder.deviceName.text = device.rdservicepackage
        // The listener is set again on every bind, so a recycled row always reports the device it
        // currently shows.
        holder.itemView.setOnClickListener { listener.onDeviceSelected(device) }
    }

    override fun getItemCount(): Int = devices.size
}
