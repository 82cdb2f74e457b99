/*
 * Serves bitmaps to the rest of the app from one in-memory cache that holds icons, arbitrary image
 * files and images handed in by callers. Get turns a numeric icon ID and a usage type into a cache
 * key; on a miss it loads a same-named PNG from the configured graphics directory or, failing
 * that, the bundled drawable, then resizes it to the usage type's size. GetByFilename and AddE
 * cache images under the filename or the caller's ID. Every entry goes through _AddToCache, which
 * evicts the least recently accessed entries by byte size. iImages is shared state, guarded by
 * iLock and, in the two adding methods, by the instance monitor as well.
 */
package ru.caldenor.zxreader.ZXImageManager;

import CaldeNor.ZXReader.R;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIImageProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;

public class ZXImageManager implements ZXIImageProvider {

    /**
     * Returns the icon for aImageID at the size chosen by aImageUsingType, or null. A hit comes
     * straight from the cache. On a miss, an ID from 0 to 100 picks a drawable and a PNG name, and
     * the bitmap is decoded and cached. Any other ID leaves resId at -1 and altName empty, so
     * nothing is decoded and null is returned. Null results are never cached, so every later call
     * for such an ID walks the whole path again.
     */
    @Override
    public Bitmap Get(short aImageID, byte aImageUsingType) {
        Bitmap ret = null;
        // -1 and 101 are turned away before the cache is consulted, so neither value can ever
        // produce a key or an entry.
        if ((aImageID == -1) || (aImageID == 101)) {
            return null;
        }
        // The usage type is part of the key, so one icon kept at two sizes makes two separate
        // entries. For example, type 2 and ID 7 give "ZX:/BMP2_2_7".
        String key = "ZX:/BMP2_" + aImageUsingType + "_" + aImageID;
        // GetE also refreshes LastAccess on a hit, which keeps frequently requested icons from
        // being evicted.
        ret = GetE(key);
        if (ret == null) {
            int resId = -1;
            String altName = "";
            // Each case sets both a drawable ID and a file name for the override lookup below. An
            // ID with no case keeps the -1 and "" defaults.
            switch (aImageID) {
                case 0: {
                    resId = R.drawable.last_opened;
                    altName = "last_opened.png";
                    break;
                }
                case 1: {
                    resId = R.drawable.last_added;
                    altName = "last_added.png";
                    break;
                }
                case 2: {
                    resId = R.drawable.close;
                    altName = "close.png";
                    break;
                }
                case 3: {
                    resId = R.drawable.author;
                    altName = "author.png";
                    break;
                }
                case 4: {
                    resId = R.drawable.genre;
                    altName = "genre.png";
                    break;
                }
                case 5: {
                    resId = R.drawable.sequence;
                    altName = "sequence.png";
                    break;
                }
                case 6: {
                    resId = R.drawable.book_source;
                    altName = "book_source.png";
                    break;
                }
                case 7: {
                    resId = R.drawable.add;
                    altName = "add.png";
                    break;
                }
                case 8: {
                    resId = R.drawable.opds;
                    altName = "opds.png";
                    break;
                }
                case 9: {
                    resId = R.drawable.refresh;
                    altName = "refresh.png";
                    break;
                }
                case 10: {
                    resId = R.drawable.to_current_book;
                    altName = "to_current_book.png";
                    break;
                }
                case 11: {
                    resId = R.drawable.multiselect;
                    altName = "multiselect.png";
                    break;
                }
                case 12: {
                    resId = R.drawable.find;
                    altName = "find.png";
                    break;
                }
                case 13: {
                    resId = R.drawable.folder;
                    altName = "folder.png";
                    break;
                }
                case 14: {
                    resId = R.drawable.favorites;
                    altName = "favorites.png";
                    break;
                }
                case 15: {
                    resId = R.drawable.all_books;
                    altName = "all_books.png";
                    break;
                }
                case 16: {
                    resId = R.drawable.reading_finished;
                    altName = "reading_finished.png";
                    break;
                }
                case 17: {
                    resId = R.drawable.change_list_mode;
                    altName = "change_list_mode.png";
                    break;
                }
                case 18: {
                    resId = R.drawable.book;
                    altName = "book.png";
                    break;
                }
                case 19: {
                    resId = R.drawable.delete;
                    altName = "delete.png";
                    break;
                }
                case 20: {
                    resId = R.drawable.delete_with_source;
                    altName = "delete_with_source.png";
                    break;
                }
                case 21: {
                    resId = R.drawable.cover;
                    altName = "cover.png";
                    break;
                }
                case 22: {
                    resId = R.drawable.comment;
                    altName = "comment.png";
                    break;
                }
                case 23: {
                    resId = R.drawable.zip;
                    altName = "zip.png";
                    break;
                }
                case 24: {
                    resId = R.drawable.txt;
                    altName = "txt.png";
                    break;
                }
                case 25: {
                    resId = R.drawable.fb2;
                    altName = "fb2.png";
                    break;
                }
                case 26: {
                    resId = R.drawable.docx;
                    altName = "docx.png";
                    break;
                }
                case 27: {
                    resId = R.drawable.epub;
                    altName = "epub.png";
                    break;
                }
                case 28: {
                    resId = R.drawable.html;
                    altName = "html.png";
                    break;
                }
                case 29: {
                    resId = R.drawable.library;
                    altName = "library.png";
                    break;
                }
                case 30: {
                    resId = R.drawable.settings;
                    altName = "settings.png";
                    break;
                }
                case 31: {
                    resId = R.drawable.view;
                    altName = "view.png";
                    break;
                }
                case 32: {
                    resId = R.drawable.controls;
                    altName = "controls.png";
                    break;
                }
                case 33: {
                    resId = R.drawable.system;
                    altName = "system.png";
                    break;
                }
                case 34: {
                    resId = R.drawable.back;
                    altName = "back.png";
                    break;
                }
                case 35: {
                    resId = R.drawable.contents;
                    altName = "contents.png";
                    break;
                }
                case 36: {
                    resId = R.drawable.apply;
                    altName = "apply.png";
                    break;
                }
                case 37: {
                    resId = R.drawable.apply_flat;
                    altName = "apply_flat.png";
                    break;
                }
                case 38: {
                    resId = R.drawable.goto_in_book;
                    altName = "goto_in_book.png";
                    break;
                }
                case 39: {
                    resId = R.drawable.fast_settings;
                    altName = "fast_settings.png";
                    break;
                }
                case 40: {
                    resId = R.drawable.bookmarks;
                    altName = "bookmarks.png";
                    break;
                }
                case 41: {
                    resId = R.drawable.downloading;
                    altName = "downloading.png";
                    break;
                }
                case 42: {
                    resId = R.drawable.downloading_error;
                    altName = "downloading_error.png";
                    break;
                }
                case 43: {
                    resId = R.drawable.downloading_paused;
                    altName = "downloading_paused.png";
                    break;
                }
                case 44: {
                    resId = R.drawable.downloading_added;
                    altName = "downloading_added.png";
                    break;
                }
                // Case 45 maps to the same drawable and file name as case 41. The two still get
                // separate cache entries because the ID is part of the key.
                case 45: {
                    resId = R.drawable.downloading;
                    altName = "downloading.png";
                    break;
                }
                case 46: {
                    resId = R.drawable.downloading_finished;
                    altName = "downloading_finished.png";
                    break;
                }
                case 47: {
                    resId = R.drawable.paging_prev;
                    altName = "paging_prev.png";
                    break;
                }
                case 48: {
                    resId = R.drawable.paging_next;
                    altName = "paging_next.png";
                    break;
                }
                case 49: {
                    resId = R.drawable.start;
                    altName = "start.png";
                    break;
                }
                case 50: {
                    resId = R.drawable.pause;
                    altName = "pause.png";
                    break;
                }
                case 51: {
                    resId = R.drawable.cmd_next_page;
                    altName = "cmd_next_page.png";
                    break;
                }
                case 52: {
                    resId = R.drawable.cmd_prev_page;
                    altName = "cmd_prev_page.png";
                    break;
                }
                case 53: {
                    resId = R.drawable.cmd_next_profile;
                    altName = "cmd_next_profile.png";
                    break;
                }
                case 54: {
                    resId = R.drawable.cmd_infobar;
                    altName = "cmd_infobar.png";
                    break;
                }
                case 55: {
                    resId = R.drawable.cmd_font_down;
                    altName = "cmd_font_down.png";
                    break;
                }
                case 56: {
                    resId = R.drawable.cmd_font_up;
                    altName = "cmd_font_up.png";
                    break;
                }
                case 57: {
                    resId = R.drawable.cmd_brightness_down;
                    altName = "cmd_brightness_down.png";
                    break;
                }
                case 58: {
                    resId = R.drawable.cmd_brightness_up;
                    altName = "cmd_brightness_up.png";
                    break;
                }
                case 59: {
                    resId = R.drawable.cmd_between_line_interval_down;
                    altName = "cmd_between_line_interval_down.png";
                    break;
                }
                case 60: {
                    resId = R.drawable.cmd_between_line_interval_up;
                    altName = "cmd_between_line_interval_up.png";
                    break;
                }
                case 61: {
                    resId = R.drawable.cmd_add_bookmark;
                    altName = "cmd_add_bookmark.png";
                    break;
                }
                case 62: {
                    resId = R.drawable.cmd_bookmarks;
                    altName = "cmd_bookmarks.png";
                    break;
                }
                case 63: {
                    resId = R.drawable.cmd_bookmark_prev;
                    altName = "cmd_bookmark_prev.png";
                    break;
                }
                case 64: {
                    resId = R.drawable.cmd_bookmark_next;
                    altName = "cmd_bookmark_next.png";
                    break;
                }
                case 65: {
                    resId = R.drawable.cmd_backward;
                    altName = "cmd_backward.png";
                    break;
                }
                case 66: {
                    resId = R.drawable.cmd_forward;
                    altName = "cmd_forward.png";
                    break;
                }
                case 67: {
                    resId = R.drawable.cmd_android_bar;
                    altName = "cmd_android_bar.png";
                    break;
                }
                case 68: {
                    resId = R.drawable.cmd_find;
                    altName = "cmd_find.png";
                    break;
                }
                case 69: {
                    resId = R.drawable.cmd_selection_mode;
                    altName = "cmd_selection_mode.png";
                    break;
                }
                case 70: {
                    resId = R.drawable.cmd_exit;
                    altName = "cmd_exit.png";
                    break;
                }
                case 71: {
                    resId = R.drawable.cmd_to_background;
                    altName = "cmd_to_background.png";
                    break;
                }
                case 72: {
                    resId = R.drawable.cmd_library;
                    altName = "cmd_library.png";
                    break;
                }
                case 73: {
                    resId = R.drawable.cmd_contents;
                    altName = "cmd_contents.png";
                    break;
                }
                case 74: {
                    resId = R.drawable.cmd_goto;
                    altName = "cmd_goto.png";
                    break;
                }
                case 75: {
                    resId = R.drawable.cmd_fast_settings;
                    altName = "cmd_fast_settings.png";
                    break;
                }
                case 76: {
                    resId = R.drawable.cmd_menu;
                    altName = "cmd_menu.png";
                    break;
                }
                case 77: {
                    resId = R.drawable.cmd_autoscrolling;
                    altName = "cmd_autoscrolling.png";
                    break;
                }
                case 78: {
                    resId = R.drawable.cmd_fix_current_orientation;
                    altName = "cmd_fix_current_orientation.png";
                    break;
                }
                case 79: {
                    resId = R.drawable.cmd_change_current_orientation;
                    altName = "cmd_change_current_orientation.png";
                    break;
                }
                case 80: {
                    resId = R.drawable.cmd_prev_profile;
                    altName = "cmd_prev_profile.png";
                    break;
                }
                case 81: {
                    resId = R.drawable.cmd_prev_pages;
                    altName = "cmd_prev_pages.png";
                    break;
                }
                case 82: {
                    resId = R.drawable.cmd_next_pages;
                    altName = "cmd_next_pages.png";
                    break;
                }
                case 83: {
                    resId = R.drawable.cmd_citations;
                    altName = "cmd_citations.png";
                    break;
                }
                case 84: {
                    resId = R.drawable.cmd_downloader;
                    altName = "cmd_downloader.png";
                    break;
                }
                case 85: {
                    resId = R.drawable.cmd_autoscrolling_speed_up;
                    altName = "cmd_autoscrolling_speed_up.png";
                    break;
                }
                case 86: {
                    resId = R.drawable.cmd_autoscrolling_speed_down;
                    altName = "cmd_autoscrolling_speed_down.png";
                    break;
                }
                case 87: {
                    resId = R.drawable.cmd_repeat_single;
                    altName = "cmd_repeat_single.png";
                    break;
                }
                case 88: {
                    resId = R.drawable.up;
                    altName = "up.png";
                    break;
                }
                case 89: {
                    resId = R.drawable.down;
                    altName = "down.png";
                    break;
                }
                case 90: {
                    resId = R.drawable.close_window;
                    altName = "close_window.png";
                    break;
                }
                case 91: {
                    resId = R.drawable.citations;
                    altName = "citations.png";
                    break;
                }
                case 92: {
                    resId = R.drawable.export;
                    altName = "export.png";
                    break;
                }
                case 93: {
                    resId = R.drawable.charset;
                    altName = "charset.png";
                    break;
                }
                case 94: {
                    resId = R.drawable.about;
                    altName = "about.png";
                    break;
                }
                case 95: {
                    resId = R.drawable.show_finished;
                    altName = "show_finished.png";
                    break;
                }
                case 96: {
                    resId = R.drawable.hide_finished;
                    altName = "hide_finished.png";
                    break;
                }
                case 97: {
                    resId = R.drawable.cmd_prev_style;
                    altName = "cmd_prev_style.png";
                    break;
                }
                case 98: {
                    resId = R.drawable.cmd_next_style;
                    altName = "cmd_next_style.png";
                    break;
                }
                case 99: {
                    resId = R.drawable.share;
                    altName = "share.png";
                    break;
                }
                case 100: {
                    resId = R.drawable.to_root;
                    altName = "to_root.png";
                    break;
                }
            }
            // aImageUsingType is used directly as an array index, so a value outside the Sizes
            // array throws ArrayIndexOutOfBoundsException before any decoding. A null entry in
            // Sizes means the decoded image is kept at its natural size.
            ZXSize sz = ZXIImageProvider.ZXImageUsingType.Sizes[aImageUsingType];
            ZXIConfigProvider cfg = ZXApp.Config();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // With inScaled false and inDensity 0, BitmapFactory decodes at the file's own pixel
            // size and does not scale for screen density. The only resizing therefore comes from
            // the Sizes entry.
            opt.inScaled = false;
            opt.inDensity = 0;
            // A file in GfxDir with the drawable's PNG name takes precedence over the bundled
            // resource. This check needs a non-empty name and a loaded config.
            if ((altName.length() != 0) && (cfg != null) && (ZXFileUtils.IsFileExists(cfg.GfxDir() + altName))) {
                ret = null;
                try {
                    // A failed decode, including an OutOfMemoryError, is swallowed and leaves ret
                    // null, so the bundled drawable is tried next.
                    ret = BitmapFactory.decodeFile(cfg.GfxDir() + altName, opt);
                } catch (Throwable e) {
                    // нам всёравно!
                }
            }
            // The bundled drawable is the fallback both when no override file exists and when the
            // file could not be decoded.
            if ((ret == null) && (resId != -1)) {
                ret = BitmapFactory.decodeResource(ZXApp.Context.getResources(), resId, opt);
            }
            if (ret != null) {
                // A density of 0 matches Bitmap.DENSITY_NONE, so a Canvas draws the bitmap pixel
                // for pixel instead of scaling it by density.
                ret.setDensity(0);
                // The bitmap is resized, up or down, whenever either dimension differs from the
                // target. For example, a 48x48 PNG for a 32x32 usage type is scaled and the 48x48
                // original is recycled.
                if ((sz != null) && ((ret.getWidth() != sz.Width) || (ret.getHeight() != sz.Height))) {
                    Bitmap old = ret;
                    try {
                        // If ScaleBitmapE throws, the assignment never happens, so ret still
                        // points at the unscaled original, and that original is what gets cached.
                        // If only recycle throws, ret already holds the scaled copy.
                        ret = ZXUtils.ScaleBitmapE(old, sz.Width, sz.Height, true);
                        old.recycle();
                    } catch (Throwable e) {
                    }
                }
                // The cache key is built before decoding, so the entry is stored under the same
                // key the next Get will look up.
                _AddToCache(ret, key);
            }
        }
        // Null is returned when the ID has no case or when both the file and the resource failed
        // to decode.
        return ret;
    }

    /**
     * Guards iImages in every method that touches it. Being reentrant, it lets _AddImageE call
     * GetE and then _AddToCache without blocking itself.
     */
    private ReentrantLock iLock = new ReentrantLock();
    /**
     * Appends an entry without looking for an existing one with the same ID, so callers check GetE
     * first, as Get, _AddImageE and GetByFilename do. The method then recomputes the total size of
     * all cached bitmaps and evicts entries until the total is no more than 11000000 bytes or only
     * four entries remain. The newest entry can be evicted only if it is the oldest by LastAccess.
     */
    private synchronized void _AddToCache(Bitmap img, String aID) {
        _Lock();
        try {
            iImages.add(new ZXImageManagerData(img, aID));
            int fullSize = 0;
            for (ZXImageManagerData data : iImages) {
                // The size is counted as rowBytes times height. For example, a 100x100 ARGB_8888
                // bitmap has 400 row bytes, which gives 40000 bytes.
                int size = data.Image.getRowBytes() * data.Image.getHeight();
                fullSize += size;
            }
            // evict least recently used images while the cache is too large
            while ((fullSize > 11000000) && (iImages.size() > 4)) {
                // -1 marks that no candidate has been seen yet, so the first entry always becomes
                // the starting candidate.
                long oldAccess = -1;
                int old = -1;
                for (int i = 0; i < iImages.size(); i++) {
                    ZXImageManagerData data = iImages.get(i);
                    // The strict comparison means that among entries with equal LastAccess, the
                    // one with the lowest index wins. That is the earlier-added entry.
                    if ((oldAccess == -1) || (oldAccess > data.LastAccess)) {
                        old = i;
                        oldAccess = data.LastAccess;
                    }
                }
                ZXImageManagerData data = iImages.get(old);
                fullSize -= (data.Image.getRowBytes() * data.Image.getHeight());
                // The evicted size has already been subtracted, so the loop condition sees the new
                // total. For example, five entries totalling 12000000 bytes drop the oldest one;
                // if that leaves at most 11000000 bytes, the loop stops.
                iImages.remove(old);
                // Only the cache's reference is cleared. The bitmap is not recycled here, because
                // a caller may still be holding it from an earlier Get.
                data.Image = null;
            }
        } finally {
            _Unlock();
        }
    }

    /**
     * Cache entries in insertion order. Lookups are linear scans over the whole list.
     */
    private ArrayList<ZXImageManagerData> iImages = new ArrayList<ZXImageManagerData>();

    /**
     * Returns the first entry whose ID equals aID and stamps it with the current time, which makes
     * it the last candidate for eviction. Returns null if no entry matches.
     */
    @Override
    public Bitmap GetE(String aID) {
        _Lock();
        try {
            for (ZXImageManagerData d : iImages) {
                if (d.ID.equals(aID)) {
                    d.LastAccess = System.currentTimeMillis();
                    return d.Image;
                }
            }
            return null;
        } finally {
            _Unlock();
        }
    }

    /**
     * Callers hand in an already decoded bitmap. It is cached under aID with width limiting
     * switched on, and any exception from scaling is passed on to the caller.
     */
    @Override
    public void AddE(Bitmap aImg, String aID) throws Throwable {
        _AddImageE(aImg, aID, true);
    }

    /**
     * If aID is already cached, the existing bitmap is kept and aImg is ignored. A new bitmap is
     * limited to the longer side of the portrait screen size before it is cached.
     */
    private synchronized Bitmap _AddImageE(Bitmap aImg, String aID, boolean aNeedScale) throws Throwable {
        Bitmap img = GetE(aID);
        if (img == null) {
            if (aNeedScale) {
                // This takes the larger of the portrait width and height. For example, 1080x1920
                // gives 1920.
                int max = ZXUtils.Max(ZXApp.System().PortraitScreenSize().Width, ZXApp.System().PortraitScreenSize().Height);
                // Only the width is compared against max. A tall, narrow image passes through
                // unscaled even when its height is over max. The bitmap passed in is not recycled
                // after scaling.
                if (aImg.getWidth() > max) {
                    aImg = ZXUtils.ScaleBitmapE(aImg, max, max, true);
                }
            }
            // aImg now refers to the scaled copy, if one was made, so the cache and the return
            // value point to the same bitmap.
            _AddToCache(aImg, aID);
            img = aImg;
        }
        return img;
    }

    /**
     * One cache entry. ID is the lookup key, and LastAccess is the millisecond timestamp that
     * eviction orders by.
     */
    class ZXImageManagerData {
        public Bitmap Image;
        public String ID;
        /**
         * This is set when the entry is created and refreshed by every hit in GetE.
         */
        public long LastAccess;
        public ZXImageManagerData(Bitmap aImage, String aID) {
            super();
            Image = aImage;
            ID = aID;
            LastAccess = System.currentTimeMillis();
        }
    }

    /**
     * Removes every entry whose ID starts with aPrefix. Because startsWith("") is true for any
     * string, an empty prefix clears the whole cache.
     */
    @Override
    public void DelByPrefix(String aPrefix) {
        _Lock();
        try {
            // The loop walks backwards so that removing index i does not shift the entries still
            // to be visited.
            for (int i = iImages.size() - 1; i >= 0; i--) {
                if (iImages.get(i).ID.startsWith(aPrefix)) {
                    iImages.get(i).Image = null;
                    iImages.remove(i);
                }
            }
        } finally {
            _Unlock();
        }
    }

    /**
     * Loads an image file and caches it under its path. It returns null for a null or empty name,
     * a decode failure or any thrown error.
     */
    @Override
    public Bitmap GetByFilename(String aFilename, ZXSize aMaxSize) {
        Bitmap bitmap = null;
        // The filename itself is the cache key, so the same path asked for with a different
        // aMaxSize returns the first cached version unchanged.
        if ((aFilename != null) && (aFilename.length() != 0)) {
            try {
                bitmap = GetE(aFilename);
                if (bitmap == null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    options.inDither = false;
                    // The image is decoded as full 32-bit ARGB without dithering or density
                    // scaling, so its size in memory is four bytes per pixel before any limiting.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeFile(aFilename, options);
                    if (bitmap != null) {
                        // масштабируем
                        if ((aMaxSize != null) && ((bitmap.getWidth() > aMaxSize.Width) || (bitmap.getHeight() > aMaxSize.Height))) {
                            // The image is only ever scaled down, and only when it is over the
                            // limit in width or height. A null aMaxSize keeps it at full size.
                            Bitmap old = bitmap;
                            bitmap = ZXUtils.ScaleBitmapE(bitmap, aMaxSize.Width, aMaxSize.Height, true);
                            old.recycle();
                        }
                        // The bitmap is cached only after it decodes and scales successfully, so a
                        // failure never leaves a cache entry behind.
                        _AddToCache(bitmap, aFilename);
                    }
                }
            } catch (Throwable e) {
                // Any Throwable, including an OutOfMemoryError from decoding a large file, is
                // reported to the caller only as a null result.
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Every method that reads or changes iImages pairs this call with _Unlock in a finally block.
     */
    private void _Lock() {
        iLock.lock();
    }

    /**
     * The lock is released only while it is held, which avoids an IllegalMonitorStateException
     * from an unheld ReentrantLock.
     */
    private void _Unlock() {
        if (iLock.isLocked()) {
            iLock.unlock();
        }
    }

}
