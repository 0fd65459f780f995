/*
 * Shows a non-cancelable dialog that lists every .csv file found, at any depth, under the app's
 * external files directory as radio rows. The chosen path is passed to onItemSelected when OK is
 * pressed. onCreateDialog strips the title and background and blocks back and outside-touch
 * dismissal. onViewCreated builds the list through getListFiles and wires both buttons. The
 * adapter callback stores the current pick in mFileString, and onClick hands that value to the
 * caller after dismissing.
 */
package com.fenbevik.n.calendar.views.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenbevik.n.calendar.R
import com.fenbevik.n.calendar.common.getColorWithAttr
import com.fenbevik.n.calendar.common.getHeightFollowPercent
import com.fenbevik.n.calendar.common.getScreenSizeType
import com.fenbevik.n.calendar.common.getWidthFollowPercent
import com.fenbevik.n.calendar.common.setColorBtnDialog
import com.fenbevik.n.calendar.common.ScreenSizeType
import com.fenbevik.n.calendar.views.activities.BaseActivity
import com.fenbevik.n.calendar.views.adapter.ListFileAdapter

import java.io.File

/**
 * onItemSelected receives null if OK is pressed before any row is picked, because mFileString
 * starts as null and only the adapter callback sets it.
 */
class DialogListFileFragment(
    val onItemSelected: (String?) -> Unit = {}
) : BaseDialogFragment(), View.OnClickListener {

    private lateinit var listFileAdapter: ListFileAdapter
    // Holds the path most recently reported by the adapter. It is read only when OK is pressed.
    private var mFileString: String? = null

    override fun onStart() {
        val window: Window? = dialog?.window
        setSizeDialog()
        window?.setGravity(Gravity.CENTER)
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initEvents()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_list_file, container, false).rootView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        // requestFeature has to run before the dialog's content is added, which is why the title
        // is removed here rather than in onStart or onViewCreated.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // With both flags off, the back key and taps outside do nothing, so only the two buttons
        // close the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    private fun initEvents() {
        requireView().findViewById<TextView>(R.id.tvCancelFile)!!.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvOkFile)!!.setOnClickListener(this)
    }

    private fun initViews() {
        requireView().findViewById<RecyclerView>(R.id.rvListFile).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        listFileAdapter = ListFileAdapter(requireContext()) {
            mFileString = it
        }
        requireView().findViewById<RecyclerView>(R.id.rvListFile).adapter = listFileAdapter
        val listPathFile = arrayListOf<String>()
        // getExternalFilesDir can return null, for example when the fragment has no context or
        // storage is unavailable. getListFiles then returns an empty list, and the empty-state
        // message is shown.
        val fileArray = getListFiles(context?.getExternalFilesDir(null))
        fileArray.forEach {
            listPathFile.add(it.path)
        }
        listFileAdapter.setListRadioFile(listPathFile)
        // The message is only ever made visible here and is never hidden, so its initial hidden
        // state has to come from the layout.
        if (listPathFile.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tvMessageBackup).visibility = View.VISIBLE
        }

        // Button colours are applied only when the host is a BaseActivity. Otherwise the layout's
        // colours remain.
        val baseActivity = context as? BaseActivity
        if (baseActivity != null) {
            setColorBtnDialog(baseActivity.getColorWithAttr(R.attr.colorCircleDateNow), requireView().findViewById<TextView>(R.id.tvCancelFile) , requireView().findViewById<TextView>(R.id.tvOkFile))
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // The dialog is dismissed first and the callback runs afterwards with whatever path
            // was last picked.
            R.id.tvOkFile -> {
                dismiss()
                onItemSelected.invoke(mFileString)
            }
            R.id.tvCancelFile -> {
                dismiss()
            }
        }
    }

    // Collects .csv files, descending into subdirectories
    private fun getListFiles(parentDir: File?): ArrayList<File> {
        // Search is depth-first: a subdirectory's matches are inserted where that directory
        // appears, in the unsorted order listFiles returns. The suffix check is case-sensitive, so
        // "a.CSV" is skipped.
        val inFiles = ArrayList<File>()
        val files = parentDir?.listFiles()
        // listFiles returns null for a non-directory or on an I/O error, and that case is treated
        // as no files.
        if (files != null) {
            for (file in files) {
                if (file.isDirectory) {
                    inFiles.addAll(getListFiles(file))
                } else {
                    if (file.name.endsWith(".csv")) {
                        inFiles.add(file)
                    }
                }
            }
        }
        return inFiles
    }

    private fun setSizeDialog() {
        // On a COMPACT screen the width is MATCH_PARENT. Otherwise 0.7 is passed to
        // getWidthFollowPercent. The height always passes 0.8.
        val widthScreen = if (requireContext().getScreenSizeType() == ScreenSizeType.COMPACT) {
            ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            requireContext().getWidthFollowPercent(0.7)
        }
        context?.let {
            dialog?.window?.setLayout(widthScreen, it.getHeightFollowPercent(0.8))
        }
    }

    // Re-applies the width and height rules after rotation or a screen size change.
    override fun onChangeOrientationOrSizeScreen() {
        super.onChangeOrientationOrSizeScreen()
        setSizeDialog()
    }

}
