/*
 * Runs the main screen's three swipeable pages: a file list, a middle area with a title text over
 * a covers or image grid, and the current album's playlist. A ViewPager with 300 positions cycles
 * through the same three views, and `mode` is read from whichever view the current position maps
 * to; Large means no page matched, as when the layout has no pager. Clicks, long clicks and back
 * presses change the path, selections, selected album or page, then call activity.refreshUi.
 * updateUi pushes all of this state into the views, but does nothing until the first global layout
 * pass sets needsUpdate. List scrolling and pager swipes feed updateScrollArrows and
 * updateBackground, which move the scroll arrows, the quick-replace button and the background
 * alpha.
 */
package com.obsanix.hikiplayer.ui

import android.graphics.Color
import android.os.Environment
import android.os.Parcelable
import android.support.v4.graphics.ColorUtils
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.obsanix.hikiplayer.AppModules
import com.obsanix.hikiplayer.EqualizerLauncher
import com.obsanix.hikiplayer.R
import com.obsanix.hikiplayer.common.dividerColor
import com.obsanix.hikiplayer.common.emptyFile
import com.obsanix.hikiplayer.common.quickReplaceSize
import com.obsanix.hikiplayer.common.solidDrawable
import com.obsanix.hikiplayer.model.Icon
import com.obsanix.hikiplayer.model.MediaItem
import com.obsanix.hikiplayer.util.FileOpener
import com.obsanix.hikiplayer.util.KeepScreenOn
import com.obsanix.tools.text.ObjectPrinter
import com.obsanix.tools.util.DebugLog
import com.obsanix.tools.util.Platform
import com.obsanix.tools.view.SpacingDecoration
import com.obsanix.tools.view.ViewHelper
import com.obsanix.tools.widget.ViewPagerIndicator
import java.io.File

/**
 * The pager, its indicator and the playlist scroll arrow may be missing from the layout. Without a
 * pager, `mode` calls getPageView(-1); -1 % 3 is -1 in Kotlin, which maps to no page, so the
 * screen runs as Mode.Large.
 */
@Suppress( "KDocMissingDocumentation" )
class Pages( private val activity: MainActivity, private val parentView: ViewGroup, private val playerControls: PlayerControls ) {

	private val context = parentView.context
	private val resources = parentView.resources
	private val fileBrowser = AppModules.fileBrowser()
	private val playlist = AppModules.playlist()
	private val player = AppModules.player()
	private val behavior = AppModules.behavior()
	private val appearance = AppModules.appearance()
	/**
	 * The number of grid columns. The span lookup gives a full row of 3 to the playing album's
	 * cover, and to every item while images are shown.
	 */
	private val columnCount = 3
	private val pager = parentView.findViewById( R.id.mainPagerLists ) as ViewPager?
	private val pagerIndicator = parentView.findViewById( R.id.mainPagerIndicatorLists ) as ViewPagerIndicator?
	private val scrollFileListImage = parentView.findViewById( R.id.mainImageScrollFileList ) as ImageView
	private val scrollPlayListImage = parentView.findViewById( R.id.mainImageScrollPlayList ) as ImageView?
	private val coversRecycler = parentView.findViewById( R.id.mainRecyclerCovers ) as RecyclerView
	private val quickReplaceImage = parentView.findViewById( R.id.mainImageQuickReplace ) as ImageView
	private val scrollContainer = parentView.findViewById( R.id.commonScroll ) as ViewGroup
	/**
	 * The title is whatever view comes first in the scroll container, so the layout must keep it
	 * first.
	 */
	private val titleText = scrollContainer.getChildAt( 0 ) as TextView
	private val fileListRecycler = parentView.findViewById( R.id.mainRecyclerFileList ) as RecyclerView
	private val playListRecycler = parentView.findViewById( R.id.mainRecyclerPlayList ) as RecyclerView
	/**
	 * The file list comes first and the playlist second. The loops in init and updateUi treat both
	 * the same way.
	 */
	private val recyclers = arrayOf( fileListRecycler, playListRecycler )
	/**
	 * Tapping the cover of the album already playing clears selectedAlbum. Tapping any other cover
	 * moves to the Album page and selects that folder, which updateUi then gives to the playlist
	 * adapter.
	 */
	private val coverAdapter = CoverAdapter( columnCount, { file ->
		if ( this.player.currentItem().parentDir == file ) {
			this.selectedAlbum = emptyFile()
		}
		else {
			this.setMode( Mode.Album, true )
			this.selectedAlbum = file
		}
		this.activity.refreshUi()
	} )
	private val imageAdapter = ImageAdapter( { this.activity.refreshUi() } )
	/**
	 * Controls whether quickReplaceImage is visible, and whether updateScrollArrows lines it up
	 * with the current file-list row.
	 */
	var hasQuickReplace: Boolean = false
	/**
	 * Set when enterFolder returns true. onBackPressed then returns to the top-level list ("") at
	 * a behavior root path instead of climbing to the parent folder.
	 */
	private var isCurrentPathFromFavorite = false
	/**
	 * Stays false until the first onGlobalLayout, so earlier updateUi calls do nothing.
	 */
	private var needsUpdate = false
	/**
	 * A stack of file-list scroll states. One is pushed each time a folder is entered and popped
	 * on each step back up.
	 */
	private val savedStates = mutableListOf<Parcelable>()
	private val scrollUpBitmap = Icon.ScrollUp.getBitmap( Color.WHITE, ViewHelper.toPx( resources, 48 ) )
	private val scrollDownBitmap = Icon.ScrollDown.getBitmap( Color.WHITE, ViewHelper.toPx( resources, 48 ) )
	private val spacingDecoration = SpacingDecoration( dividerColor(), 0, false )
	private val itemClickListener = ItemClickListener()
	private val pagerAdapter = PagerAdapter()
	private val fileListAdapter = FileListAdapter( context, itemClickListener )
	private val playListAdapter = PlayListAdapter( resources, itemClickListener )
	private val adapters = arrayOf<ItemAdapter>( fileListAdapter, playListAdapter )
	/**
	 * The album the covers grid last scrolled to, so updateUi scrolls only when the playing album
	 * changes.
	 */
	private var oldAlbum = emptyFile()
	var selectedAlbum = emptyFile()
	/**
	 * When both pendingFile and pendingMime are set, updateUi opens the file; openItem then clears
	 * both.
	 */
	var pendingFile = emptyFile()
	var pendingMime = ""
	/**
	 * An empty string means the top-level list rather than a folder.
	 */
	var currentPath = ""


	init {
		for ( recycler in recyclers ) {
			recycler.layoutManager = LinearLayoutManager( context )
			recycler.addOnScrollListener( object: RecyclerView.OnScrollListener() {
				override fun onScrolled( recyclerView: RecyclerView, dx: Int, dy: Int ) {
					// Either list scrolling recomputes only its own arrow.
					updateScrollArrows( recyclerView == playListRecycler, true )
				}
			} )
			if ( appearance.showDividers().value() == true ) recycler.addItemDecoration( spacingDecoration )
		}
		fileListRecycler.adapter = fileListAdapter
		playListRecycler.adapter = playListAdapter
		val gridLayoutManager = GridLayoutManager( context, columnCount )
		gridLayoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
			// Full-width rows go to every image, and to the cover of the folder holding the
			// playing item; all other covers take one column.
			override fun getSpanSize( position: Int ) = if ( coversRecycler.adapter == imageAdapter || coverAdapter.getItem( position ) == player.currentItem().parentDir ) columnCount else 1
		}
		coversRecycler.layoutManager = gridLayoutManager
		// Lets covers scroll into the top and bottom padding set in onGlobalLayout.
		coversRecycler.clipToPadding = false
		coversRecycler.adapter = coverAdapter
		titleText.typeface = appearance.typeface()
		if ( Platform.supportsSelectionMenu() ) titleText.customSelectionActionModeCallback = TextSelectionCallback( titleText )
		scrollContainer.setOnTouchListener( TouchListener() )
		// Scrolls the list so the current item shows, with one row of context. Album mode uses the
		// playlist even when the file-list arrow was tapped. Example: current index 10 with rows
		// 12 to 20 visible gives offset -1, so it scrolls to 9. Index 25 gives +1, so 26.
		val scrollClickListener: ( View ) -> Unit = { view ->
			val recycler = getRecycler( view == scrollPlayListImage || mode == Mode.Album )
			val layoutManager = recycler.layoutManager as LinearLayoutManager
			val first = layoutManager.findFirstVisibleItemPosition()
			val last = layoutManager.findLastVisibleItemPosition()
			val index = findSelectedIndex( view == scrollPlayListImage || mode == Mode.Album )
			val count = recycler.adapter.itemCount
			if ( index != -1 && first != -1 && last != -1 && count > 0 ) {
				var offset = 1
				if ( index <= first ) offset = -1
				else if ( index < last ) offset = 0
				// coerceIn keeps the target inside the list: index 0 with offset -1 scrolls to 0.
				recycler.smoothScrollToPosition( ( index + offset ).coerceIn( 0, count - 1 ) )
			}
		}
		scrollFileListImage.setOnClickListener( ScrollClickListener( scrollClickListener ) )
		scrollPlayListImage?.setOnClickListener( ScrollClickListener( scrollClickListener ) )
		quickReplaceImage.setBackgroundDrawable( solidDrawable( -1 ) )
		quickReplaceImage.setImageBitmap( Icon.QuickPlay.getBitmap( Color.WHITE, ViewHelper.toPx( resources, quickReplaceSize() ) ) )
		// The pager is configured only inside this block, so it depends on the indicator view. The
		// indicator receives null when there is no pager.
		pagerIndicator?.let {
			it.setViewPager( if ( pager != null ) {
				for ( recycler in recyclers ) ViewHelper.resetView( recycler )
				ViewHelper.resetView( scrollContainer )
				pager.adapter = pagerAdapter
				pager.offscreenPageLimit = 1
				// Starts at position 150, which is 150 % 3 = 0, the file list, with room to swipe
				// far in both directions.
				pager.currentItem = pagerAdapter.count / 2
				pager.addOnPageChangeListener( PageChangeListener() )
				pager
			}
			else null )
		}
		// Falls back to the top-level list when the saved path no longer exists.
		currentPath = behavior.lastPath().value()
		if ( !File( currentPath ).exists() ) {
			currentPath = ""
		}
		fileListAdapter.setPath( currentPath )
		// This listener removes itself after its first call, so it performs one-time sizing only.
		parentView.viewTreeObserver.addOnGlobalLayoutListener( GlobalLayoutListener() )
	}


	/**
	 * In image mode this is the image adapter's current file; otherwise it is the file browser's
	 * folder.
	 */
	val currentFolder get() = if ( docMode == DocMode.Image ) imageAdapter.currentFile() else fileBrowser.folder()
	/**
	 * Above zero means at least one list is in selection mode. Both counts are used as selection
	 * counts here and in the click handlers.
	 */
	val maxSelectedCount get() = maxOf( fileListCount, playListCount )
	val fileListCount get() = fileListAdapter.count()
	val playListCount get() = playListAdapter.count()
	/**
	 * Takes the playlist when it has selections, otherwise the file list.
	 */
	val selectedItem get() = getAdapter( playListCount > 0 ).let { it.getItem( it.currentIndex() ) }
	val selectedItems get() = getAdapter( playListCount > 0 ).let { adapter ->
		( 0 until adapter.itemCount ).filter { adapter.isSelected( it ) }.mapNotNull { adapter.getItem( it ) }
	}
	/**
	 * Example: pager position 151 maps to 1, the scroll container, which gives Cover.
	 */
	val mode: Mode get() = when ( pagerAdapter.getPageView( pager?.currentItem ?: -1 ) ) {
		fileListRecycler -> Mode.Dir
		scrollContainer -> Mode.Cover
		playListRecycler -> Mode.Album
		else -> Mode.Large
	}
	/**
	 * Text wins when the file browser and the image adapter are both set.
	 */
	val docMode: DocMode get() = when {
		fileBrowser.folder() != emptyFile() -> DocMode.Text
		imageAdapter.currentFile() != emptyFile() -> DocMode.Image
		else -> DocMode.None
	}


	override fun toString() = ObjectPrinter.print( this,
		"currentPath=$currentPath", "isCurrentPathFromFavorite=$isCurrentPathFromFavorite", "selectedAlbum=$selectedAlbum", "oldAlbum=$oldAlbum", "getMode=$mode", "getDocMode=$docMode" )


	fun clearSelections() {
		for ( adapter in adapters ) adapter.clearSelections()
	}

	fun getAdapter( playList: Boolean ): ItemAdapter = if ( playList ) playListAdapter else fileListAdapter

	fun getRecycler( playList: Boolean ) = if ( playList ) playListRecycler else fileListRecycler

	fun notifyAdapter( playList: Boolean ) {
		getAdapter( playList ).notifyDataChanged()
	}

	/**
	 * Gives the position, among non-null items, of the adapter's current item, or -1 when there is
	 * none.
	 */
	private fun findSelectedIndex( playList: Boolean ): Int {
		val adapter = getAdapter( playList )
		return ( 0..adapter.itemCount ).mapNotNull { adapter.getItem( it ) }.indexOfFirst { adapter.isCurrent( it ) }
	}

	/**
	 * Leaves image and text viewing by passing a blank MediaItem to both the image adapter and the
	 * file browser.
	 */
	fun resetPaths() {
		imageAdapter.add( MediaItem() )
		fileBrowser.select( MediaItem() )
		activity.refreshUi()
	}

	/**
	 * Handles only the first matching case: clear selections, drop the selected album in Large
	 * mode, leave document viewing, step one page left, or climb one folder. Returns true only
	 * when already at the top-level list, so the caller can handle it.
	 */
	fun onBackPressed(): Boolean {
		val mode = this.mode
		val docMode = this.docMode
		if ( maxSelectedCount > 0 ) {
			clearSelections()
			activity.refreshUi()
		}
		else if ( selectedAlbum != emptyFile() && mode == Mode.Large ) {
			selectedAlbum = emptyFile()
			activity.refreshUi()
		}
		else if ( docMode != DocMode.None && ( mode == Mode.Cover || mode == Mode.Large ) ) {
			resetPaths()
			setMode( Mode.Cover, true )
			// Uses the mode captured before setMode. Fading back to full alpha applies only to a
			// Large screen that has no pager.
			if ( mode == Mode.Large ) updateBackground( 0f )
		}
		else if ( mode == Mode.Cover || mode == Mode.Album ) {
			setMode( if ( mode == Mode.Album ) Mode.Cover else Mode.Dir, true )
		}
		else {
			if ( currentPath.isEmpty() ) return true
			// Example: /sdcard/Music/A climbs to /sdcard/Music. A root path, or a path with no
			// parent, returns to "".
			val parentTo = File( currentPath ).parentFile
			currentPath = if ( parentTo != null && !fileListAdapter.isRootPath( currentPath ) ) {
				if ( isCurrentPathFromFavorite && behavior.isRootPath( currentPath ) ) "" else parentTo.absolutePath
			}
			else ""
			if ( currentPath.isEmpty() ) isCurrentPathFromFavorite = false
			activity.refreshUi()
			// Restores the scroll position saved when this folder was entered.
			if ( savedStates.isNotEmpty() ) {
				fileListRecycler.layoutManager!!.onRestoreInstanceState( savedStates.last() )
				savedStates.removeAt( savedStates.size - 1 )
			}
		}
		return false
	}

	/**
	 * A click in a list that already has selections toggles the item. Otherwise it plays the item,
	 * enters the folder, or opens the file.
	 */
	inner class ItemClickListener: ItemAdapter.Listener {
		override fun onItemClick( adapter: ItemAdapter, item: MediaItem, position: Int ) {
			val allowFolders = adapter == fileListAdapter && fileListCount > 0
			val allowFiles = adapter == playListAdapter && playListCount > 0
			if ( maxSelectedCount == 0 ) clearSelections()
			if ( !allowFolders && !allowFiles ) {
				adapter.clearSelections()
				if ( adapter == playListAdapter ) player.play( item )
				else {
					var file = item.file
					// A file that no longer exists falls back to external storage when it is
					// mounted, or to "/".
					if ( !file.exists() ) file = if ( Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED ) Environment.getExternalStorageDirectory() else File( "/" )
					// A .cue sheet is browsed like a folder.
					if ( file.isDirectory || file.name.endsWith( ".cue" ) ) {
						fileListAdapter.clearSelections()
						// Saved before entering, so onBackPressed can restore the parent's scroll
						// position.
						savedStates += fileListRecycler.layoutManager!!.onSaveInstanceState()!!
						if ( fileListAdapter.enterFolder( item ) ) {
							isCurrentPathFromFavorite = true
						}
						currentPath = file.absolutePath
						activity.refreshUi()
						fileListRecycler.layoutManager!!.scrollToPosition( 0 )
					}
					else if ( !fileBrowser.isBusy() ) openItem( item, FileOpener.mimeTypeOf( item.file ), false )
				}
			}
			else {
				adapter.setSelected( position, !adapter.isSelected( position ) )
				activity.refreshUi()
			}
		}

		/**
		 * A long press starts selection only in a list that has none yet. It clears the other
		 * list's selections first, because getAdapter(true) is the playlist when the file list was
		 * pressed. During selection it returns false.
		 */
		override fun onItemLongClick( adapter: ItemAdapter, item: MediaItem, position: Int ): Boolean {
			return if ( adapter == fileListAdapter && fileListCount == 0 || adapter == playListAdapter && playListCount == 0 ) {
				getAdapter( adapter == fileListAdapter ).clearSelections()
				adapter.setSelected( position, true )
				activity.refreshUi()
				true
			}
			else false
		}
	}

	/**
	 * Audio and video play when already in the playlist. Otherwise the files beside the item are
	 * sent to openFolder. Playlists and images open on the Cover page. Any other type, or
	 * doNotDownload, goes to EqualizerLauncher, with a no-app dialog if that fails. Always returns
	 * true.
	 */
	fun openItem( item: MediaItem, mime: String, doNotDownload: Boolean ): Boolean {
		when {
			!doNotDownload && ( FileOpener.isAudio( mime ) || FileOpener.isVideo( mime ) ) -> {
				if ( playlist.contains( item ) ) player.play( item )
				else {
					// A null listFiles result, such as an unreadable folder, gives an empty list.
					val list = item.parentDir.listFiles()?.filter { it.isFile }?.map { MediaItem( it ) }?.toList() ?: emptyList()
					fileBrowser.openFolder( playlist.folderSetting().stringValue(), list, item, true )
				}
			}
			!doNotDownload && FileOpener.isPlaylist( mime ) -> {
				fileBrowser.select( item )
				activity.refreshUi()
				setMode( Mode.Cover, true )
			}
			!doNotDownload && FileOpener.isImage( mime ) -> {
				imageAdapter.add( item )
				activity.refreshUi()
				setMode( Mode.Cover, true )
			}
			!EqualizerLauncher.launch( context, item, mime ) -> FileOpener.showNoAppDialog( context )
		}
		pendingFile = emptyFile()
		pendingMime = ""
		return true
	}

	/**
	 * Moves the pager by the distance between pages instead of jumping to a fixed position, so the
	 * virtual position stays near where it was. Example: Dir to Album uses offsets[0][2] = 2, so
	 * 150 becomes 152. Does nothing when either mode is Large.
	 */
	fun setMode( newMode: Mode, animated: Boolean ) {
		val oldMode = mode
		if ( oldMode != Mode.Large && newMode != Mode.Large ) {
			val modes = arrayOf( Mode.Dir, Mode.Cover, Mode.Album )
			val offsets = arrayOf( arrayOf( 0, 1, 2 ), arrayOf( -1, 0, 1 ), arrayOf( -2, -1, 0 ) )
			val from = modes.indexOf( oldMode )
			val to = modes.indexOf( newMode )
			pager?.let { pager -> pager.setCurrentItem( pager.currentItem + offsets[from][to], animated ) }
		}
	}

	/**
	 * Turns the swipe offset into how far the view has moved off the list toward the cover page,
	 * then fades the pager background by that amount. Example: alpha 200 with offset 0.25 gives
	 * 200 - 50 = 150. Text mode keeps full alpha.
	 */
	private fun updateBackground( offset: Float ) {
		var offset = offset
		val docMode = this.docMode
		val color = appearance.backgroundColor()
		// Without a pager, only the scroll container gets the background, and only in text mode.
		scrollContainer.setBackgroundColor( if ( pager == null && docMode == DocMode.Text ) color else 0 )
		pager?.let { pager ->
			val mode = this.mode
			offset = when {
				// Comparing the page's left edge with the pager's scrollX shows which way the
				// swipe goes from the current page.
				mode == Mode.Dir && fileListRecycler.left > pager.scrollX -> 0f
				mode == Mode.Dir -> offset
				mode == Mode.Album && playListRecycler.left > pager.scrollX -> 1f - offset
				mode == Mode.Album -> 0f
				mode == Mode.Cover && scrollContainer.left > pager.scrollX -> offset
				mode == Mode.Cover -> 1f - offset
				else -> offset
			}
			coversRecycler.clearAnimation()
			val alphaStart = Color.alpha( color )
			val alphaCurrent = alphaStart - if ( docMode == DocMode.Text ) 0 else ( alphaStart * offset ).toInt()
			pager.setBackgroundColor( ColorUtils.setAlphaComponent( color, alphaCurrent ) )
			// When dimmed, the covers grid gets a black background with the same alpha.
			if ( player.isDimmed() ) coversRecycler.setBackgroundColor( Color.argb( alphaCurrent, 0, 0, 0 ) )
		}
	}

	/**
	 * Shows an up or down arrow when the current item lies above or below the visible rows. In a
	 * layout without a playlist arrow, the playlist uses the file-list arrow.
	 */
	private fun updateScrollArrows( playList: Boolean, useAnimation: Boolean ) {
		val recycler = getRecycler( playList )
		val layoutManager = recycler.layoutManager as LinearLayoutManager
		val arrow = ( if ( playList ) scrollPlayListImage else null ) ?: scrollFileListImage
		val index = findSelectedIndex( playList )
		val first = layoutManager.findFirstVisibleItemPosition()
		val last = layoutManager.findLastVisibleItemPosition()
		val onTop = index < first
		val onBottom = index > last
		val show = index != -1 && first != -1 && last != -1 && ( onTop || onBottom )
		if ( show ) {
			val bitmap = if ( onTop ) scrollUpBitmap else if ( onBottom ) scrollDownBitmap else null
			arrow.setImageBitmap( bitmap )
			val layout = arrow.layoutParams as FrameLayout.LayoutParams
			layout.gravity = ( if ( onTop ) Gravity.TOP else Gravity.BOTTOM ) or Gravity.CENTER_HORIZONTAL
		}
		// With useAnimation false the arrow is always hidden.
		ViewHelper.setVisible( useAnimation && show, arrow )
		val currentIndex = fileListAdapter.currentIndex()
		// Lines the quick-replace button up with the current file-list row. Example: tabSize 48,
		// item height 64 and row top 100 give 100 + 8 = 108, clamped to between 0 and height - 48.
		if ( hasQuickReplace && !playList ) {
			val tabSize = resources.getDimensionPixelSize( R.dimen.itemSizeMax )
			val defaultTop = -tabSize
			val inView = currentIndex >= first && currentIndex <= last
			// When the row is off-screen, the button is parked past the top or bottom, and the
			// clamp below pins it to that edge.
			val offsetTop = if ( inView ) ViewHelper.children( recycler ).firstOrNull { currentIndex == layoutManager.getPosition( it ) }?.top ?: defaultTop else if ( currentIndex > last ) recycler.height + tabSize else defaultTop
			val tabCenter = offsetTop + ( fileListAdapter.itemHeight() - tabSize ) / 2
			val visibleCenter = Math.max( 0, Math.min( recycler.height - tabSize, tabCenter ) )
			with( quickReplaceImage.parent as FrameLayout ) {
				setPadding( 0, visibleCenter, ViewHelper.toPx( resources, 4 ), 0 )
			}
			quickReplaceImage.requestLayout()
		}
	}

	fun updateUi() {
		if ( DebugLog.isEnabled() ) {
			val className = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast( '.' )
			Log.d( DebugLog.tag(), "$className update" )
		}
		if ( needsUpdate ) {
			val mode = this.mode
			val docMode = this.docMode
			val color = appearance.tintColor()
			val backgroundColor = appearance.backgroundColor()
			// The background colour made fully opaque, used for the quick-replace icon.
			val foreColor = ColorUtils.setAlphaComponent( backgroundColor, 255 )
			val isImage = coversRecycler.adapter == imageAdapter
			val item = player.currentItem()
			val album = item.parentDir
			updateBackground( 0f )
			titleText.setTextColor( appearance.textColor() )
			titleText.text = fileBrowser.titleText()
			spacingDecoration.setColor( ColorUtils.setAlphaComponent( color, Color.alpha( dividerColor() ) ) )
			recyclers.forEach { ViewHelper.tint( it, color ) }
			adapters.forEach { it.reload() }
			// Applied after reload so the file list shows currentPath.
			fileListAdapter.setPath( currentPath )
			scrollFileListImage.setBackgroundColor( backgroundColor )
			scrollPlayListImage?.setBackgroundColor( backgroundColor )
			ViewHelper.applyTint( color, scrollFileListImage, scrollPlayListImage )
			ViewHelper.applyDrawableTint( color, quickReplaceImage.background )
			ViewHelper.applyTint( foreColor, quickReplaceImage )
			// The lists are hidden only in Large mode while the player controls are hidden.
			ViewHelper.setVisible( playerControls.mode != PlayerControls.Mode.Hidden || mode != Mode.Large, fileListRecycler, playListRecycler )
			ViewHelper.setVisible( docMode == DocMode.Text, titleText )
			ViewHelper.setVisible( hasQuickReplace, quickReplaceImage )
			scrollContainer.setKeepScreenOn( docMode == DocMode.Text )
			// Back on the Dir or Cover page, any chosen album is dropped, so the playlist follows
			// the playing item again.
			if ( mode == Mode.Dir || mode == Mode.Cover ) selectedAlbum = emptyFile()
			// A chosen album comes first, then the playing item's folder unless that item is root,
			// and otherwise no folder.
			playListAdapter.setFolder( when {
				selectedAlbum != emptyFile() -> selectedAlbum
				!item.isRoot() -> album
				else -> emptyFile()
			} )
			if ( behavior.keepScreenOn().value() ) {
				KeepScreenOn.enable( playListAdapter.items() )
			}
			else {
				KeepScreenOn.disable()
			}
			pagerIndicator?.configure( ViewPagerIndicator.IndicatorType.Line, 0, color, 0, 500 )
			// Switches the grid between images and covers only when the kind changes; otherwise it
			// just reloads.
			when {
				docMode == DocMode.Image && isImage -> imageAdapter.reload()
				docMode == DocMode.Image -> coversRecycler.adapter = imageAdapter
				isImage -> coversRecycler.adapter = coverAdapter
				else -> coverAdapter.reload()
			}
			if ( pendingFile != emptyFile() && pendingMime.isNotEmpty() ) {
				openItem( MediaItem( pendingFile ), pendingMime, false )
			}
			// Scrolls the grid to the playing album once each time it changes, and only while
			// covers are shown.
			if ( !isImage && !item.isRoot() && oldAlbum != album ) {
				oldAlbum = album
				val pos = coverAdapter.items().indexOf( album )
				if ( pos >= 0 ) coversRecycler.smoothScrollToPosition( pos )
			}
			// Posted so the arrows measure rows after this refresh has been laid out. On the Cover
			// page the playlist arrow is hidden.
			parentView.post {
				when ( mode ) {
					Mode.Large -> {
						updateScrollArrows( true, true )
						updateScrollArrows( false, true )
					}
					Mode.Dir -> updateScrollArrows( false, true )
					Mode.Album -> updateScrollArrows( true, true )
					else -> updateScrollArrows( true, false )
				}
			}
		}
	}

	enum class Mode {
		Dir, Cover, Album, Large
	}

	enum class DocMode {
		None, Image, Text
	}

	/**
	 * Consumes every touch. In text mode the container scrolls itself; otherwise the touch is
	 * shifted by the views' offset and passed to the covers grid.
	 */
	inner class TouchListener: View.OnTouchListener {
		override fun onTouch( view: View, event: MotionEvent ): Boolean {
			when ( view ) {
				scrollContainer -> if ( docMode == DocMode.Text ) {
					view.onTouchEvent( event )
				}
				else {
					// Forward touches to the covers grid lying under the container
					event.setLocation( event.x, event.y + ViewHelper.offsetBetween( coversRecycler, scrollContainer ) )
					coversRecycler.dispatchTouchEvent( event )
				}
			}
			return true
		}
	}

	/**
	 * Runs once after the first layout. It sets the grid padding, and in Large mode splits the
	 * width into three equal panels before the first real updateUi.
	 */
	inner class GlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener {
		override fun onGlobalLayout() {
			if ( DebugLog.isEnabled() ) {
				val className = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast( '.' )
				Log.d( DebugLog.tag(), "$className onGlobalLayout" )
			}
			val padding = ViewHelper.toPx( resources, appearance.paddingSetting().value() )
			val buttonPadding = resources.getDimensionPixelSize( R.dimen.itemSizeMax )
			titleText.setTextSize( TypedValue.COMPLEX_UNIT_DIP, appearance.textSizeSetting().value().toFloat() )
			// The top padding is the gap between the grid and the file list, so the first covers
			// start level with the list.
			coversRecycler.setPadding( 0, ViewHelper.offsetBetween( coversRecycler, fileListRecycler ), 0, buttonPadding + padding )
			var panelWidth = -1
			if ( mode == Mode.Large ) {
				panelWidth = parentView.measuredWidth / 3
				coversRecycler.layoutParams.width = panelWidth
				for ( recycler in recyclers ) recycler.layoutParams.width = panelWidth
				scrollContainer.layoutParams.width = panelWidth
			}
			playerControls.resizeControls( panelWidth )
			// Set before updateUi, which refreshes nothing while it is false.
			needsUpdate = true
			updateUi()
			ViewHelper.removeGlobalLayoutListener( parentView, this )
		}
	}

	/**
	 * Serves 300 positions from three fixed views. getItemPosition returns POSITION_NONE, and
	 * destroyItem does nothing. resetView runs before each addView because the same view backs
	 * many positions.
	 */
	inner class PagerAdapter: android.support.v4.view.PagerAdapter(), ViewPagerIndicator.PositionMapper {
		override fun instantiateItem( container: ViewGroup, position: Int ): Any? = instantiatePage( container, position )
		override fun isViewFromObject( view: View, obj: Any ) = view == obj
		override fun getItemPosition( obj: Any ) = android.support.v4.view.PagerAdapter.POSITION_NONE
		override fun destroyItem( container: ViewGroup, position: Int, obj: Any ) {
		}

		override fun getIndicatorCount() = 3

		override fun getCount() = 300
		/**
		 * Example: position 152 maps to 2, the playlist.
		 */
		override fun mapPosition( position: Int ) = position % getIndicatorCount()
		fun getPageView( position: Int ): ViewGroup? = when ( mapPosition( position ) ) {
			0 -> fileListRecycler
			1 -> scrollContainer
			2 -> playListRecycler
			else -> null
		}

		fun instantiatePage( container: ViewGroup, position: Int ): ViewGroup? {
			val view = getPageView( position )
			if ( view != null ) {
				ViewHelper.resetView( view )
				container.addView( view )
			}
			return view
		}
	}

	inner class PageChangeListener: ViewPager.OnPageChangeListener {
		override fun onPageSelected( position: Int ) {
			if ( DebugLog.isEnabled() ) {
				val className = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast( '.' )
				Log.d( DebugLog.tag(), "$className onPageSelected $position" )
			}
		}

		/**
		 * Skips swipe updates until the pager has been measured.
		 */
		override fun onPageScrolled( position: Int, offset: Float, offsetPixels: Int ) {
			if ( ( pager?.width ?: 0 ) > 0 ) {
				updateBackground( offset )
			}
		}

		/**
		 * When a swipe settles, the player controls return to Default mode and the UI refreshes
		 * for the new page.
		 */
		override fun onPageScrollStateChanged( state: Int ) {
			if ( state == ViewPager.SCROLL_STATE_IDLE ) {
				playerControls.mode = PlayerControls.Mode.Default
				playerControls.refreshVisibility()
				activity.refreshUi()
			}
		}
	}
}
