/*
 * A non-cancellable message dialog that the activity shows while it waits.
 */
package com.lordafen.scandata

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** A dialog that shows a message while the activity waits. */
class LoadingDialog : DialogFragment() {

    /**
     * The message comes from the fragment's arguments, which survive recreation; requireArguments
     * throws if the dialog was not built through newInstance.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(requireArguments().getString(ARG_MESSAGE))
            .setCancelable(false)
            .create()

    companion object {
        private const val ARG_MESSAGE = "message"

        // The only way to build a usable dialog, because it puts the message under ARG_MESSAGE.
        fun newInstance(message: String) = LoadingDialog().apply {
            arguments = Bundle().apply { putString(ARG_MESSAGE, message) }
        }
    }
}
