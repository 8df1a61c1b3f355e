/*
 * A collapsible sharing-progress panel that drains actions from the SnackbarQueue singleton and
 * shows one list row per share target, with a combined progress bar and a "Sharing (x/y)" label.
 * build registers with the EventBus and runs the first runPendingActions. After that, actions
 * arrive either through the debounced rxPendingActionSubject or as EventBus events, and each is
 * routed by its action code to add, update or remove rows. shareDataList backs the adapter, while
 * shareIdSet and shareIdShareDataMap index rows by share target id, and list changes are bracketed
 * by lockUi/unLockUi on a one-permit semaphore. The totals mMainTotalAssets and
 * mMainTotalAssetsUploaded add up across rows until onViewHidden clears the rows and reset zeroes
 * them.
 */
package com.brivora.shoto.views.share

import android.animation.Animator
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.LinearLayoutManager
import com.jakewharton.rxrelay2.BehaviorRelay
import com.brivora.shoto.R
import com.brivora.shoto.adapters.lists.ShareViewAdapter
import com.brivora.shoto.interfaces.AnimationCallbacks
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.eventbus.EventBus
import com.brivora.shoto.lib.eventbus.events.SharingCompletedEvent
import com.brivora.shoto.lib.eventbus.events.SharingErrorEvent
import com.brivora.shoto.lib.eventbus.events.SharingStartedEvent
import com.brivora.shoto.lib.eventbus.events.ShotoSnackBarActionAddedEvent
import com.brivora.shoto.lib.eventbus.events.UnsharedEvent
import com.brivora.shoto.lib.util.ShotoSnackBarUtil
import com.brivora.shoto.lib.util.ThreadUtil
import com.brivora.shoto.pojo.DummyShareData
import com.brivora.shoto.pojo.ResultData
import com.brivora.shoto.presenter.views.ShareViewGroupPresenter
import com.brivora.shoto.threads.queues.SnackbarQueue
import com.brivora.shoto.views.AnimatingProgressView
import com.brivora.shoto.views.BaseRecyclerView
import com.brivora.shoto.views.images.BaseAppCompatImageView
import com.brivora.shoto.views.textViews.BaseTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements ShareViewGroupCallback so the adapter's rows can report cancel, update and completion
 * back here, and LifecycleObserver so ON_DESTROY unregisters from the EventBus.
 */
class ShareViewGroup : LinearLayout, ShareViewGroupCallback, LifecycleObserver {

    /**
     * Set true by each runPendingActions call that passes the offscreen/disabled check, and set
     * false by onViewHidden.
     */
    private val mIsCurrentlyShowing = AtomicBoolean(false)
    /**
     * Only read in this class and it starts false, so while it stays false the offscreen checks
     * never return early.
     */
    private val mIsOffscreen = AtomicBoolean(false)

    // share target ids that currently have an item in the list
    private val shareIdSet = hashSetOf<String>()

    /**
     * Backing list of the adapter; the positions passed to notifyItem* calls are indices into it,
     * so every change must be paired with the matching notify call.
     */
    internal val shareDataList = ArrayList<DummyShareData>()
    /**
     * Entries are added in addShareView and cleared only in onViewHidden, so a row removed on
     * completion or cancel can still be looked up here.
     */
    val shareIdShareDataMap = hashMapOf<String, DummyShareData>()

    private val shareAnimationController = ShareAnimationController()
    private val shareErrorController = ShareErrorController(this)
    private val shareViewFilter = ShareViewFilter()

    /**
     * BehaviorRelay replays its latest item to new subscribers; items are wrapped in ResultData so
     * that "no specific action, take the next from the queue" can be sent as ResultData(null).
     */
    private val rxPendingActionSubject = BehaviorRelay.create<ResultData<SnackbarQueue.Action>>()
    private val shareViewGroupPresenter = ShareViewGroupPresenter()
    var mIsToggleOn = false
    /**
     * Used both as the debounce window of the relay and as the postDelayed delay for row changes.
     */
    private val RECYCLER_VIEW_RENDER_DELAY = 300L
    /**
     * Sum of the asset counts of every row added since the last reset, used as the progress bar
     * max; for example, rows of 10 and 5 assets give 15.
     */
    var mMainTotalAssets = 0
    var mMainTotalAssetsUploaded = 0
    var isRunning = false
    /**
     * A single permit makes lockUi/unLockUi mutually exclusive; it is not reentrant, so calling
     * lockUi again while holding it blocks forever.
     */
    val semaphore = Semaphore(1)
    private var canRegisterEventBus = false

    val TAG = ShareViewGroup::class.java.simpleName

    private val tvShare: BaseTextView
    val tvShareCompleted: BaseTextView
    val progressbar: AnimatingProgressView
    val toggleView: BaseAppCompatImageView
    val rv: BaseRecyclerView

    lateinit var adapter: ShareViewAdapter;

    /**
     * All three constructors do the same work: inflate the layout, start hidden, then wire the
     * clicks, the RecyclerView and the relay; setupRv must run before any row is added because
     * adapter is lateinit.
     */
    constructor(context: Context) : super(context) {
        val view: View = LayoutInflater.from(context).inflate(getLayout(), this, true)
        tvShare = view.findViewById(R.id.tv_share)
        tvShareCompleted = view.findViewById(R.id.tv_share_completed)
        progressbar = view.findViewById(R.id.animatingProgressBar)
        toggleView = view.findViewById(R.id.image_toggle)
        rv = view.findViewById(R.id.rv)

        visibility = View.GONE

        tvShareCompleted.visibility = View.GONE
        // The completed label starts hidden and shifted 63dp upward.
        tvShareCompleted.translationY = Util.dpToPx(-63f)
        setClicks()
        setupRv()
        setupSubject()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val view = LayoutInflater.from(context).inflate(getLayout(), this, true)
        tvShare = view.findViewById(R.id.tv_share)
        tvShareCompleted = view.findViewById(R.id.tv_share_completed)
        progressbar = view.findViewById(R.id.animatingProgressBar)
        toggleView = view.findViewById(R.id.image_toggle)
        rv = view.findViewById(R.id.rv)

        visibility = View.GONE

        tvShareCompleted.visibility = View.GONE
        tvShareCompleted.translationY = Util.dpToPx(-63f)
        setClicks()
        setupRv()
        setupSubject()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val view = LayoutInflater.from(context).inflate(getLayout(), this, true)
        tvShare = view.findViewById(R.id.tv_share)
        tvShareCompleted = view.findViewById(R.id.tv_share_completed)
        progressbar = view.findViewById(R.id.animatingProgressBar)
        toggleView = view.findViewById(R.id.image_toggle)
        rv = view.findViewById(R.id.rv)

        visibility = View.GONE

        tvShareCompleted.visibility = View.GONE
        tvShareCompleted.translationY = Util.dpToPx(-63f)
        setClicks()
        setupRv()
        setupSubject()
    }

    private fun setupSubject() {
        // Bursts of emissions collapse to the last one after 300 ms of quiet, which is then
        // handled on the main thread; an error ends the subscription and is ignored by the empty
        // consumer.
        rxPendingActionSubject.debounce(RECYCLER_VIEW_RENDER_DELAY, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {runPendingActions(it.data)}, Consumer {})
    }

    /**
     * With no album id the EventBus is registered at once; with one, the filter data is prepared
     * first and registration happens on the main thread only after it succeeds. isRunning keeps
     * repeat calls from registering twice, and a failure clears it so build can run again.
     */
    fun build(shareViewFilterType: Int, albumInterfaceId: String?) {
        shareViewFilter.build(shareViewFilterType, albumInterfaceId)
        if(albumInterfaceId == null) {
            if(!isRunning) {
                isRunning = true
                EventBus.getDefault().register(this)
                canRegisterEventBus = true
                runPendingActions()
            }

        } else {
            if(!isRunning) {
                isRunning = true
                shareViewFilter.prepareData(albumInterfaceId as String)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer {
                            EventBus.getDefault().register(this)
                            canRegisterEventBus = true
                            runPendingActions()
                        }, Consumer { isRunning = false })
            }
        }
    }

    private fun setupRv() {
        rv.layoutManager = LinearLayoutManager(context)
        adapter = ShareViewAdapter(shareDataList, this)
        rv.adapter = adapter
        rv.visibility = View.GONE
    }

    private fun setClicks() {
        // Each tap rotates the toggle by another 180° and flips mIsToggleOn, which shows or hides
        // the list; the toggle stays disabled until the animation ends, so taps cannot overlap and
        // desync the arrow from the state.
        toggleView.setOnClickListener {
            toggleView.animate().setListener(object : AnimationCallbacks() {
                override fun onAnimationEnd(animation: Animator) {
                    toggleView.isEnabled = true
                }
            }).rotationBy(180f).start()
            mIsToggleOn = !mIsToggleOn
            if (mIsToggleOn) {
                rv.visibility = View.VISIBLE
            } else {
                rv.visibility = View.GONE
            }
            toggleView.isEnabled = false
        }
    }

    // guards changes to shareDataList and the adapter
    internal fun lockUi() {
        semaphore.acquireUninterruptibly()
    }

    // guards changes to shareDataList and the adapter
    internal fun unLockUi() {
        semaphore.release()
    }

    /**
     * The starting uploaded count comes from the queue's latest action, which is not looked up by
     * shareTargetId. For example, totals of 4/10 plus a new row with 5 assets and 2 uploaded give
     * max 15, progress 6 and the label "Sharing (6/15)".
     */
    private fun addShareView(shareTargetId: String, totalAssetsCount: Int) {
        val title = shareViewGroupPresenter.getTitle(shareTargetId)
        val assetsUploaded = if (SnackbarQueue.getInstance().latestAction == null) 0 else SnackbarQueue.getInstance().latestAction.getUploaded()
        val shareData = DummyShareData(title, totalAssetsCount, assetsUploaded, 5, shareTargetId)
        lockUi()
        shareDataList.add(shareData)
        adapter.notifyItemInserted(shareDataList.size - 1)
        unLockUi()
        // The totals are updated after the lock is released; only the list and the adapter are
        // guarded.
        mMainTotalAssets += totalAssetsCount
        progressbar.setMax(mMainTotalAssets)
        mMainTotalAssetsUploaded += assetsUploaded
        progressbar.progress = mMainTotalAssetsUploaded
        tvShare.setText("Sharing" + getSharingNum(mMainTotalAssetsUploaded))
        shareIdShareDataMap.put(shareTargetId, shareData)
    }

    /**
     * Unknown ids do nothing. After 300 ms the total moves by the difference from the row's stored
     * count, so repeated updates stay consistent: a row at 3 that receives 7 adds 4 to the total.
     */
    private fun updateShareView(shareTargetId: String, assetsUploaded: Int) {
        val shareData = shareIdShareDataMap.get(shareTargetId)
        if (shareData != null) {
            rv.postDelayed({
                val oldProgress = shareData.assetsUploaded
                shareData.assetsUploaded = assetsUploaded
                val pos = shareDataList.indexOf(shareData)
                adapter.notifyItemChanged(pos)
                mMainTotalAssetsUploaded += (assetsUploaded - oldProgress)
                updateMainProgress(mMainTotalAssetsUploaded)
            }, RECYCLER_VIEW_RENDER_DELAY)
        }
    }

    /**
     * The row is removed only when the error controller calls back, and then after a further 300
     * ms; the index check skips rows that are already gone. The id leaves shareIdSet right away,
     * while its map entry stays.
     */
    override fun onShareCancelled(shareData: DummyShareData, manualClick: Boolean) {
        shareErrorController.removeItemFromShareView(shareData.shareTargetId) {
            rv.postDelayed({
                val index = shareDataList.indexOf(it)
                if (index >= 0) {
                    lockUi()
                    shareDataList.removeAt(index)
                    adapter.notifyItemRemoved(index)
                    unLockUi()
                }
            }, 300)
        }
        shareAnimationController.toggleShareAnimation(shareData, this, true)
        shareErrorController.cancelShareApi(shareData.shareTargetId)
        shareIdSet.remove(shareData.shareTargetId)
    }

    /**
     * Both the row and the overall total advance by exactly one for each call.
     */
    override fun onShareItemUpdated(shareData: DummyShareData, assetsUploaded: Int) {
        val index = shareDataList.indexOf(shareData)
        shareData.assetsUploaded = shareData.assetsUploaded + 1
        adapter.notifyItemChanged(index)
        mMainTotalAssetsUploaded ++
        progressbar.setProgress(mMainTotalAssetsUploaded)
        tvShare.setText("Sharing" + getSharingNum(mMainTotalAssetsUploaded))
    }

    override fun onShareItemCompleted(shareData: DummyShareData) {
        // The class-level lock covers only the posting of the runnable; the removal itself runs
        // later on the UI thread.
        synchronized(ShareViewGroup::class.java) {
            rv.postDelayed({
                val index = shareDataList.indexOf(shareData)
                if (index >= 0) {
                    lockUi()
                    Log.wtf(TAG, "onShareItemCompleted, remove at " + index + ", started")
                    shareDataList.removeAt(index)
                    adapter.notifyItemRemoved(index)
                    Log.wtf(TAG, "onShareItemCompleted, remove at " + index + ", success")
                    unLockUi()
                }
                // The animation toggle and the id removal run even when the row was already
                // removed.
                shareAnimationController.toggleShareAnimation(shareData, this, false)
                shareIdSet.remove(shareData.shareTargetId)
            }, RECYCLER_VIEW_RENDER_DELAY)

        }
    }

    @Synchronized private fun runPendingActions(action: SnackbarQueue.Action? = null) {
        var mAction = action
        if(mAction == null) mAction = SnackbarQueue.getInstance().nextAction

        if (isOffscreen() || mDisabled) {
            return
        }

        toggleIsShowing(true)

        if(mAction != null) {
            updateTitleAndCrossIcon(mAction.elementId)

            // Only codes 2 and 3, and a completed code 1, dequeue here; codes 4 and 5 and an
            // unfinished code 1 leave their action in the queue.
            if (mAction.action == 2) {
                showSharingSuccess(mAction.elementId)
                SnackbarQueue.getInstance().dequeueAction(mAction)
            } else if (mAction.action == 3) {
                showSharingFailed(mAction.elementId, false)
                SnackbarQueue.getInstance().dequeueAction(mAction)
            } else if (mAction.action == 1) {
                // Once the element is complete, this action and every other queued action for the
                // same element are dropped.
                if(SnackbarQueue.getInstance().isActionCompleted(mAction.elementId)) {
                    SnackbarQueue.getInstance().dequeueAction(mAction)
                    val actions = SnackbarQueue.getInstance().getActionListByElementId(mAction.elementId)
                    for(obj in actions) {
                        SnackbarQueue.getInstance().dequeueAction(obj)
                    }
                    // ResultData(null) goes through the debounce, then runPendingActions pulls the
                    // next action from the queue.
                    rxPendingActionSubject.accept(ResultData(null))
                    return
                }
                showShareProgress(mAction.elementId, mAction.uploaded, mAction.totalAssets)
                // The following queued action is chained through the relay, so consecutive
                // progress actions are spaced by the debounce.
                val nextAction = SnackbarQueue.getInstance().getNextEnquedAction(mAction)
                if (nextAction != null) {
                    rxPendingActionSubject.accept(ResultData(nextAction))
                }
            } else if(mAction.action == 5) {
                onViewHidden()
            } else if(mAction.action == 4) {
                val nextAction = SnackbarQueue.getInstance().getNextEnquedAction(mAction)
                if(nextAction != null) {
                    rxPendingActionSubject.accept(ResultData(nextAction))
                }
            }
        }
    }

    fun isShowing(): Boolean {
        return mIsCurrentlyShowing.get()
    }

    private fun setShowing(value: Boolean) {
        mIsCurrentlyShowing.set(value)
    }

    private fun isOffscreen(): Boolean {
        return mIsOffscreen.get()
    }

    private fun updateTitleAndCrossIcon(action: String) {

    }

    private fun showSharingSuccess(elementId: String) {
        Util.getString(R.string.snackbar_message_sharing_success)
        if (elementId == ShotoSnackBarUtil.PROFILE_UPLOAD) {
            Util.getString(R.string.snackbar_message_upload_success)
        }
    }

    /**
     * The filter check runs on io with its result on main. The first progress for an id records
     * the id and adds a row, and later ones update that row. On error, b is null, so nothing
     * changes.
     */
    @Synchronized private fun showShareProgress(elementId: String, progress: Int, totalAssetsCount: Int) {
        shareViewFilter.verifyShareTargetId(elementId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer{b, e -> if(b == true) {
                    if(visibility == GONE) visibility = VISIBLE
                    if(shareIdSet.contains(elementId)) {
                        updateShareView(elementId, progress)

                    } else {
                        shareIdSet.add(elementId)
                        addShareView(elementId, totalAssetsCount)
                    }
                }})
    }

    /**
     * A known id cancels its row. An unknown id only triggers the animation with null data, and
     * only when no rows are tracked at all.
     */
    private fun showSharingFailed(elementId: String, manualClick: Boolean) {
        if (shareIdSet.contains(elementId)) {
            val shareData = shareIdShareDataMap.get(elementId)
            if(shareData != null) onShareCancelled(shareData, manualClick)
        } else {
            if (shareIdSet.size == 0) shareAnimationController.toggleShareAnimation(null, this, true, manualClick)
        }
    }

    /**
     * Formats the count against the overall total, so 6 with a total of 15 gives " (6/15)".
     */
    private fun getSharingNum(num: Int): String {
        return " ($num/$mMainTotalAssets)"
    }

    fun updateMainProgress(progress: Int) {
        progressbar.progress = progress
        tvShare.text = "Sharing" + getSharingNum(progress)
    }

    /**
     * Fills the bar to its max while the label still shows the given count.
     */
    fun updateMainProgress1(progress: Int) {
        progressbar.progress = progressbar.getMax()
        tvShare.text = "Sharing" + getSharingNum(progress)
    }

    private fun toggleIsShowing(value: Boolean) {
        mIsCurrentlyShowing.set(value)
    }

    fun onViewHidden() {
        // Uses the same class-level lock as onShareItemCompleted; that lock object is shared by
        // every instance of this class.
        synchronized(ShareViewGroup::class.java) {
            visibility = View.GONE
            rv.visibility = View.GONE
            toggleView.rotation = 0f
            toggleIsShowing(false)
            lockUi()
            shareDataList.clear()
            adapter.notifyDataSetChanged()
            unLockUi()
            shareIdSet.clear()
            shareIdShareDataMap.clear()
            reset()
        }
    }

    /**
     * Zeroes the totals and the bar but leaves the label text unchanged.
     */
    fun reset() {
        mMainTotalAssets = 0
        mMainTotalAssetsUploaded = 0
        progressbar.progress = 0
        progressbar.max = 0
    }

    /**
     * Logs the name of an action code together with this instance's hash; unknown codes log an
     * empty name.
     */
    fun print(actionType: Int) {
        Log.wtf("NOOB MASTER", when(actionType) {
            1 -> "SHARE_PROGRESS"
            2 -> "SHARE_SUCCESS"
            3 -> "SHARE_ERROR"
            4 -> "PLACEHOLDER"
            5 -> "SHOW_UNSHARE"
            else -> ""
        } + ", hash = " + hashCode())
    }

    fun getLayout(): Int {
        return R.layout.share_view_group
    }

    /**
     * Runs only if this view has been added as an observer of a Lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onLifeDestroy() {
        EventBus.getDefault().unregister(this)
    }

    // makes the view visible if the share target passes the filter
    private fun checkWhetherToShowProgressBar(shareTargetId: String) {
        // The filter check runs only while hidden, and the view is shown only when the check
        // returns true; errors are ignored.
        if (visibility == GONE) {
            shareViewFilter.verifyShareTargetId(shareTargetId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer{if(it) visibility = VISIBLE}, Consumer{})
        }
    }

    fun onEvent(event: SharingStartedEvent) {
        // Handled on the UI thread; it acts only for ids that already have a row while the panel
        // is hidden.
        ThreadUtil.postToUiThread(Runnable {
            if(event.shareTargetId != null && shareIdSet.contains(event.shareTargetId as String) && visibility == GONE) {
                checkWhetherToShowProgressBar(event?.shareTargetId as String)
            }
        })
    }

    fun onEvent(event: SharingCompletedEvent) {
        // The row is completed only if this target id is still in the map.
        ThreadUtil.postToUiThread(Runnable {
            showSharingSuccess(event.targetId)
            if (shareIdShareDataMap.get(event.targetId) != null) {
                onShareItemCompleted(shareIdShareDataMap.get(event.targetId) as DummyShareData)
            }
        })
    }

    fun onEvent(event: SharingErrorEvent) {
        ThreadUtil.postToUiThread(Runnable {
            showSharingFailed(event.targetId, false)
        })
    }

    /**
     * Treated like a failure but with manualClick true; a null or empty id is ignored.
     */
    fun onEvent(event: UnsharedEvent) {
        ThreadUtil.postToUiThread(Runnable {
            if(!TextUtils.isEmpty(event.shareTargetId)) {
                showSharingFailed(event.shareTargetId as String, true)
            }
        })
    }

    /**
     * Handled on the calling thread, which only feeds ResultData(null) to the relay; the debounced
     * subscriber then pulls from the queue on the main thread.
     */
    fun onEvent(event: ShotoSnackBarActionAddedEvent) {
        print(event.action)
        if (isOffscreen() || mDisabled) return
        rxPendingActionSubject.accept(ResultData(null))
    }

    /**
     * When true, runPendingActions and action-added events return early.
     */
    var mDisabled = false


}
