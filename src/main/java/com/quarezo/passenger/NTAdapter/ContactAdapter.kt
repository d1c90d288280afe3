/*
 * Shows emergency contacts as a list, one row per EmergencyContactData in the given list. Each row
 * is inflated from emergency_contact_list and shows the name and number of the contact at its
 * position.
 */
package com.quarezo.passenger.NTAdapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quarezo.passenger.NTModel.EmergencyContactData
import com.quarezo.passenger.R

class ContactAdapter(private val contactList: List<EmergencyContactData> ) :
    RecyclerView.Adapter<ContactAdapter.MyViewHolder>() {
    class MyViewHolder(view: View) :

        RecyclerView.ViewHolder(view) {
        var tvName: TextView = view.findViewById(R.id.ec_name)
        var tvPhNo: TextView = view.findViewById(R.id.ec_phoneno)

    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.emergency_contact_list,parent,false)
        return MyViewHolder(itemView)

    }

    /**
     * RecyclerView passes a position below getItemCount, so the index into contactList stays in
     * range while the list is unchanged.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val currentContact = contactList[position]
        holder.tvName.text = currentContact.name
        holder.tvPhNo.text = currentContact.number
    }

    override fun getItemCount() = contactList.size

}
