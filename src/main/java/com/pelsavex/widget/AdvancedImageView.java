/*
 * Shows images fetched over HTTP in an ImageView and keeps each one as a PNG file in an app cache
 * subdirectory, so later requests decode from disk instead of the network. initialize copies a
 * Configuration into static fields that every instance shares (cache directory, file namer,
 * timeouts, placeholder, screen size) and may prune the cache, so it must run before any view
 * loads a URL. setImageHttpUrl checks the cache; on a miss it blanks or animates the view and
 * queues a download on a single-thread executor. The worker posts back to the UI thread to repeat
 * the lookup in cache-only mode, and the view's last requested URL decides whether that late
 * result is still shown.
 */
package com.pelsavex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pelsavex.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/***
 * 异步加载服务器图片并缓存(AdvancedImageView)
 * ----------------------------------------------------------------------------
 * 使用方法:
 * 
 * 1. 先调用AdvancedImageView.initialize(context, configuration)进行初始化
 * 
 * 2. XML中用AdvancedImageView当做一个普通的ImageView
 * 
 * 3. 调用setImageHttpUrl()进行加载
 * 
 *
 */
public class AdvancedImageView extends ImageView
{
    private static Logger logger = Logger.getLogger(AdvancedImageView.class);
    
    /**
     * Set only by initialize; isCacheAvailable calls getPath on it, so lookups need initialize to
     * have run first.
     */
    private static File mImageCacheDirectory = null;
    /**
     * Read only in ProgressDrawable mode; it keeps -1 until a progress drawable id is configured.
     */
    private static int mProgressAnimationResId = -1;    
    /**
     * initialize switches to ProgressDrawable only when the configured progress drawable id is not
     * -1.
     */
    private static AnimationOnLoading mAnimationOnLoading = AnimationOnLoading.FadeIn;
    /**
     * Pruning thresholds: once the file count exceeds the maximum, ClearToOptimalLevel deletes the
     * oldest files down to the optimal count.
     */
    private static int mMaxNumberOfImages = 200;
    private static int mOptimalNumberOfImages = 100;
    
    /**
     * Screen size in pixels from initialize, 0 before it; used as decode bounds when the layout
     * has no fixed pixel size and as the CropTop fallback.
     */
    private static int mMaxWidth = 0;
    private static int mMaxHeight = 0;
    /**
     * Milliseconds, applied to every HttpURLConnection opened by downloadBitmap.
     */
    private static int mConnectionTimeout = 60000;
    private static int mSocketTimeout = 60000;

    private static CacheFileNamer mCacheFileNamer = null;
    
    /**
     * Returned by getCachedBitmap when the cached file is missing or cannot be decoded; it may be
     * null.
     */
    private static Bitmap mPlaceHolderBmp = null;
    /**
     * Read only by toPixel, so toPixel also needs initialize first.
     */
    private static DisplayMetrics mDisplayMetrics = null;
    
    // Single worker; queued tasks run newest first
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new BlockingQueue<Runnable>()
    {
        // Sorts by enqueue time, descending; for timestamps 1000 and 2000 the pair stamped 2000
        // sorts first, so the single worker takes the newest request.
        private Comparator<ExecutionPair> comparator = new Comparator<ExecutionPair>()
        {
            public int compare(ExecutionPair arg0, ExecutionPair arg1)
            {
                Long t1 = arg0.timestamp, t2 = arg1.timestamp;
                return t2.compareTo(t1);
            }
        };
        // 11 is only the starting capacity; PriorityBlockingQueue grows without bound.
        private PriorityBlockingQueue<ExecutionPair> backingQueue = new PriorityBlockingQueue<ExecutionPair>(11, comparator);

        // Every Runnable is wrapped with its enqueue time so that the comparator can order it;
        // execute reaches this queue through offer while the worker is busy.
        public boolean add(Runnable r)
        {
            return backingQueue.add(new ExecutionPair(r));
        }

        public boolean offer(Runnable r)
        {
            return backingQueue.offer(new ExecutionPair(r));
        }

        public boolean offer(Runnable r, long timeout, TimeUnit unit)
        {
            return backingQueue.offer(new ExecutionPair(r), timeout, unit);
        }

        public Runnable element()
        {
            //Not implemented.
            return null;
        }

        public Runnable peek()
        {
            return backingQueue.peek().runnable;
        }

        public Runnable poll()
        {
            return backingQueue.poll().runnable;
        }

        public Runnable remove()
        {
            return backingQueue.remove().runnable;
        }

        public void clear()
        {
            backingQueue.clear();
        }

        public boolean containsAll(Collection<?> arg0)
        {
            return backingQueue.containsAll(arg0);
        }

        public boolean isEmpty()
        {
            return backingQueue.isEmpty();
        }

        // The iterator walks a snapshot copy, so later queue changes do not show in it and
        // removing through it changes only the copy.
        public Iterator<Runnable> iterator()
        {
            ExecutionPair[] pairs = backingQueue.toArray(new ExecutionPair[0]);
            Vector<Runnable> runs = new Vector<Runnable>();
            for (ExecutionPair p : pairs)
            {
                runs.add(p.runnable);
            }
            return runs.iterator();
        }

        public boolean removeAll(Collection<?> arg0)
        {
            return false;
        }

        public boolean retainAll(Collection<?> arg0)
        {
            return backingQueue.retainAll(arg0);
        }

        public int size()
        {
            return backingQueue.size();
        }

        public Object[] toArray()
        {
            return backingQueue.toArray();
        }

        public <T> T[] toArray(T[] array)
        {
            return backingQueue.toArray(array);
        }

        public boolean contains(Object o)
        {
            return backingQueue.contains(o);
        }

        public int drainTo(Collection<? super Runnable> arg0)
        {
            Runnable[] runs = (Runnable[]) arg0.toArray();
            Vector<ExecutionPair> pairs = new Vector<ExecutionPair>(runs.length);
            for (Runnable run : runs)
            {
                pairs.add(new ExecutionPair(run));
            }
            return backingQueue.drainTo(pairs);
        }

        public int drainTo(Collection<? super Runnable> arg0, int arg1)
        {
            Runnable[] runs = (Runnable[]) arg0.toArray();
            Vector<ExecutionPair> pairs = new Vector<ExecutionPair>(runs.length);
            for (Runnable run : runs)
            {
                pairs.add(new ExecutionPair(run));
            }
            return backingQueue.drainTo(pairs, arg1);
        }

        public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException
        {
            return backingQueue.poll(timeout, unit).runnable;
        }

        public void put(Runnable e) throws InterruptedException
        {
            backingQueue.put(new ExecutionPair(e));
        }

        // The unbounded PriorityBlockingQueue reports Integer.MAX_VALUE here, so offer never fails
        // and the pool never has to reject a task.
        public int remainingCapacity()
        {
            return backingQueue.remainingCapacity();
        }

        public boolean remove(Object o)
        {
            return backingQueue.remove(o);
        }

        // The single core worker blocks here for the next task, so it always receives the pair
        // with the newest timestamp.
        public Runnable take() throws InterruptedException
        {
            return backingQueue.take().runnable;
        }

        public boolean addAll(Collection<? extends Runnable> arg0)
        {
            Runnable[] runs = (Runnable[]) arg0.toArray();
            Vector<ExecutionPair> pairs = new Vector<ExecutionPair>(runs.length);
            for (Runnable run : runs)
            {
                pairs.add(new ExecutionPair(run));
            }
            return backingQueue.addAll(pairs);
        }
    });
    
    /**
     * The URL most recently requested by a caller of this view; download callbacks compare their
     * URL against it before showing anything.
     */
    private String origin_url = "";
    
    /**
     * While null, setImageBitmap adds no scaling; only CropTop sets a custom matrix.
     */
    private AdvanceScaleType mScale = null;

    public enum AdvanceScaleType
    {
        CropTop
    }
    
    public enum AnimationOnLoading
    {
        FadeIn,                 //Hides the ImageView and fade in the bitmap after loading completed
        ProgressDrawable;       //Uses a progress bar animation during the loading process 
    }
    
    public enum ClearImageCacheStrategy
    {
        ClearComplete,          //Clears all the cache immediately on initialize
        ClearToOptimalLevel,    //Clears and reduces the total number of images to the optimal level on init
        KeepAll                 //This strategy should not be used unless you know what you are doing!        
    }
    
 // ********************Static functions
    public static class Configuration{
        /**
         * Setters return the same instance so calls can be chained; initialize reads these values
         * once, so changing the object later has no effect on views.
         */
        private ClearImageCacheStrategy mStrategy = ClearImageCacheStrategy.ClearToOptimalLevel;
        /**
         * -1 means no progress drawable, which leaves initialize in FadeIn mode.
         */
        private int mImageInProgressDrawableId = -1;
        private int mMaxNumberOfImages = 200;
        private int mOptimalNumberOfImages = 100;
        private int mConnectionTimeout = 60000;
        private int mSocketTimeout = 60000;
        /**
         * Only authority, path and query form the name, so URLs that differ only in scheme or
         * fragment share one cache file.
         */
        private CacheFileNamer mCacheFileNamer = new CacheFileNamer(){
            @Override
            public String getFileNameByUrl(String url) {
                Uri uri = Uri.parse(url);
                String query = uri.getQuery();
                // With a URL whose query is null the third part is empty, so the name ends in a
                // dash; for example "a.b.com-.img.x.png-" for the path /img/x.png and no query.
                // Any non-alphanumeric character becomes a dot.
                return String.format("%s-%s-%s", uri.getAuthority().replaceAll(regularExpression, "."),
                        uri.getPath().replaceAll(regularExpression, "."),
                        query == null ? "" : query.replaceAll(regularExpression, "."));
            }
        };
        private Bitmap mPlaceHolderBmp = null;
        
        /*
         * set the connection/socket timeout in millisecond
         */
        public Configuration setTimeout(int connection, int socket){
            // 0 leaves HttpURLConnection with no timeout for that phase.
            this.mConnectionTimeout = connection;
            this.mSocketTimeout = socket;
            
            return Configuration.this;
        }
        
        /*
         * set the strategy of clearing image cache when the AdvancedImageView is initialized
         */
        public Configuration setClearImageCacheStrategy(ClearImageCacheStrategy clear){
            this.mStrategy = clear;
            
            return Configuration.this;
        }
        
        /*
         * set the maximum and optimal number of cached images
         */
        public Configuration setCacheSize(int maxSize, int optSize){
            // With 200 and 100, a cache of 250 files loses its 150 oldest on pruning; 200 files or
            // fewer are left alone.
            this.mMaxNumberOfImages = maxSize;
            this.mOptimalNumberOfImages = optSize;
            
            return Configuration.this;
        }
        
        /*
         * set the drawable resource id shown while an image is loading
         */
        public Configuration setProgressDrawableId(int progress){
            this.mImageInProgressDrawableId = progress;
            
            return Configuration.this;
        }
        
        /*
         * set the interface of cache file namer to rename the filename
         */
        public Configuration setCacheFileNamer(CacheFileNamer namer){
            // The same namer both writes and finds files, so a different namer will not find files
            // named by an earlier one.
            mCacheFileNamer = namer;
            
            return Configuration.this;
        }
        
        public Configuration setDefaultPlaceHolder(Bitmap bmp){
            // Becomes the fallback result of getCachedBitmap for all views.
            mPlaceHolderBmp = bmp;
            
            return Configuration.this;
        }
    }
    
    private static final String regularExpression = "[^a-zA-Z0-9]"; 

    /**
     * Overwrites the shared statics, so a later call changes the settings of every view, including
     * ones already on screen.
     */
    public static void initialize(Context context, Configuration config){
        Resources res = context.getResources();
        mDisplayMetrics = res.getDisplayMetrics();
        
        mImageCacheDirectory = getImageCacheDir(context);
        
        // Initialize some important variables first
        mAnimationOnLoading = config.mImageInProgressDrawableId == -1 ? AnimationOnLoading.FadeIn
                :AnimationOnLoading.ProgressDrawable;
        // In FadeIn mode the earlier resource id stays as it was.
        if(mAnimationOnLoading == AnimationOnLoading.ProgressDrawable)
        {
            mProgressAnimationResId = config.mImageInProgressDrawableId;
        }
        
        mMaxNumberOfImages = config.mMaxNumberOfImages;
        mOptimalNumberOfImages = config.mOptimalNumberOfImages;
        
        mCacheFileNamer = config.mCacheFileNamer;
        mPlaceHolderBmp = config.mPlaceHolderBmp;
        
        mConnectionTimeout = config.mConnectionTimeout;
        mSocketTimeout = config.mSocketTimeout;
        
        //Initialize the width and height of screen in pixels
        final WindowManager winMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Width and height are taken in the orientation current at this call and are not refreshed
        // afterwards.
        mMaxWidth = winMgr.getDefaultDisplay().getWidth();
        mMaxHeight = winMgr.getDefaultDisplay().getHeight();
        
        // KeepAll matches no case, so the cache is left untouched.
        switch(config.mStrategy)
        {
            case ClearComplete:
            case ClearToOptimalLevel:
                clearCache(context, config.mStrategy);
                break;
        }
    }
    
    public static void clearCache(Context context, ClearImageCacheStrategy strategy) {
        // Does nothing before initialize has set a directory or if the path is not a directory.
        if(mImageCacheDirectory!=null && mImageCacheDirectory.isDirectory())
        {
            File[] images = mImageCacheDirectory.listFiles();              
            if(strategy == ClearImageCacheStrategy.ClearToOptimalLevel)
            {
                // Oldest files first
                Comparator<File> comparator = new Comparator<File>(){
                    public int compare(File file1, File file2) {
                        Date lastModDate1 = new Date(file1.lastModified());
                        Date lastModDate2 = new Date(file2.lastModified());
                        
                        return lastModDate1.compareTo(lastModDate2);   
                    }};
                // Ascending last-modified time puts the oldest files at the front of the array.
                Arrays.sort(images, comparator);
                // For example, 250 files with max 200 and optimal 100 delete indices 0 to 149, the
                // 150 oldest, leaving the 100 newest.
                if(images.length > mMaxNumberOfImages)
                {
                    for(int i=0; i<images.length-mOptimalNumberOfImages; i++)
                    {
                        File image = images[i];
                        image.delete();
                    }
                }
                else
                {
                    return;
                }
            }
            else if(strategy == ClearImageCacheStrategy.ClearComplete)
            {
               // Removes every entry that listFiles returned.
               for(int i=0; i<images.length; i++)
               {
                   File image = images[i];
                   image.delete();
               }
            }
        }  
    }
    
    public AdvancedImageView(Context context) {
        super(context);
    }

    public AdvancedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageHttpUrl(String url)
    {
        setImageHttpUrl(url, false);
    }
     
    /**
     * With loadCacheOnly true a cache miss changes nothing and starts no download.
     */
    public void setImageHttpUrl(String url, boolean loadCacheOnly)
    {
        setImageHttpUrl(url, loadCacheOnly, false);
    }
    
    /**
     * callbackFromExecutor is true only when the download callback calls this, so origin_url stays
     * the caller's latest request.
     */
    private void setImageHttpUrl(final String url, final boolean loadCacheOnly, boolean callbackFromExecutor)
    {
        if(!callbackFromExecutor){
            origin_url = url;
        }
        
        if(isCacheAvailable(url))
        {
            // If the view asked for A and then B, A's callback fails this check and shows nothing;
            // B's result replaces the image when it arrives.
            if(origin_url.equals(url)){
                final ViewGroup.LayoutParams lp = getLayoutParams();
                // Only fixed pixel sizes serve as decode bounds, because MATCH_PARENT and
                // WRAP_CONTENT are negative constants and a weighted size may be 0; CropTop uses
                // the same rule.
                if (lp != null && lp.width > 0 && lp.height > 0)
                {
                    // Decoding is bounded by the layout's own pixel size.
                    final Bitmap bi = getCachedBitmap(url,
                            lp.width,
                            lp.height,
                            mPlaceHolderBmp);
                    setImageBitmap(bi);
                }
                else
                {
                    // Without fixed layout sizes the screen size bounds the decode.
                    final Bitmap bi = getCachedBitmap(url,
                            mMaxWidth,
                            mMaxHeight,
                            mPlaceHolderBmp);
                    setImageBitmap(bi);
                }
                // A recycled view may still be hidden for an earlier URL's fade-in.
                if(mAnimationOnLoading == AnimationOnLoading.FadeIn)
                {
                    setVisibility(VISIBLE);
                }
            }
        }
        else
        {
            if(!loadCacheOnly)
            {
                // Clears the previous picture so that a reused view does not show it while the new
                // one loads.
                setImageDrawable(null);
                if(mAnimationOnLoading == AnimationOnLoading.FadeIn)
                {
                    // Kept invisible until the fade-in in the download callback.
                    setVisibility(INVISIBLE);
                }
                else
                {
                    setImageResource(mProgressAnimationResId);
                    // Starting the frame animation is posted to the view's queue, so it runs on a
                    // later UI-thread pass; a resource that is not an AnimationDrawable is shown
                    // as a still image.
                    post(new Runnable(){
                        public void run() {
                            if(getDrawable() instanceof AnimationDrawable)
                            {
                                AnimationDrawable frameAnimation = (AnimationDrawable)getDrawable();
                                frameAnimation.start();
                            }
                            
                        }});
                }
                
                // Nothing merges requests, so two misses for the same URL each queue a download
                // and the file is written twice.
                executor.execute(new Runnable(){
                    public void run() {
                        // If the download fails, no file exists and the cache-only lookup in the
                        // callback leaves the image unchanged.
                        downloadBitmap(url);
                        // View calls must run on the UI thread, so the result is posted back
                        // through the view.
                        post(new Runnable() {
                            public void run() {
                                setImageHttpUrl(url, true, true);
                                if(mAnimationOnLoading == AnimationOnLoading.FadeIn)
                                {
                                    Animation animFadeIn = AnimationUtils.loadAnimation(getContext(),
                                            android.R.anim.fade_in);
                                    setAnimation(animFadeIn);
                                    setVisibility(VISIBLE);
                                }
                            }
                        });
                    }});
            }
        }
    }
    
    /**
     * Applies from the next setImageBitmap call onward.
     */
    public void setAdvanceScaleType(AdvanceScaleType scale)
    {
        mScale = scale;
    }
    
    @Override
    public void setImageBitmap(Bitmap bmp)
    {
        // A null bitmap goes straight to the superclass.
        if(bmp != null)
        {
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            if(mScale == AdvanceScaleType.CropTop && bmp != null)
            {
                // MATCH_PARENT, WRAP_CONTENT and a weighted 0 are no pixel sizes; the screen's size
                // stands in for them, as in decoding.
                int layoutWidth = getLayoutParams().width > 0 ? getLayoutParams().width : mMaxWidth;
                int layoutHeight = getLayoutParams().height > 0 ? getLayoutParams().height : mMaxHeight;
                // Tall or square images are scaled to the layout width and pinned top-left, so
                // only the bottom is cut; w=100, h=300 and layout width 200 give scale 2 and a
                // 200×600 image.
                if(h >= w )
                {
                    // 等宽缩放并居顶
                    Matrix matrix = getImageMatrix();
                    float scaleFactor = layoutWidth/(float)w;
                    matrix.setScale(scaleFactor,
                            scaleFactor,
                            0, 0);
                    setImageMatrix(matrix);
                    setFrame(0,0,getWidth(),getHeight());
                }
                else
                {
                    // 等高缩放，定中放置
                    Matrix matrix = getImageMatrix();
                    // Wide images are scaled to fill the layout height; w=400, h=200 and layout
                    // height 300 give scale 1.5.
                    float scaleFactor = layoutHeight/(float)h;
                    // This is half the overflow. For example, w=200, scale 1.5 and layout width
                    // 240 give (300-240)/2=30; the scaled image moves left by it, so its middle shows.
                    float positionFactor = (w*scaleFactor-layoutWidth)/2;
                    
                    matrix.setScale(scaleFactor,
                            scaleFactor);
                    matrix.postTranslate(-positionFactor, 0);
                    setImageMatrix(matrix);
                    setFrame(0,0,getWidth(),getHeight());
                }
            }
        }
        super.setImageBitmap(bmp);
    }
    
    /**
     * Blocking network and disk work, meant for the worker thread; returns true only after an HTTP
     * 200 response has been decoded and written to the cache, and prints any exception and returns
     * false.
     */
    public static boolean downloadBitmap(String url) {
        boolean result = false;
        try
        {
            logger.i("download image via http: "+url);
            URL myUrl = new URL(url);
            URLConnection connection = myUrl.openConnection();
            // A URL that does not open an HTTP connection fails this cast; the exception is caught
            // below and the method returns false.
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            int responseCode;
            httpConnection.setConnectTimeout(mConnectionTimeout);
            httpConnection.setReadTimeout(mSocketTimeout);
            responseCode = httpConnection.getResponseCode();
            
            // Any other status leaves the cache untouched.
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                // download
                InputStream in = httpConnection.getInputStream();
                
                // decode
                Bitmap bmp = BitmapFactory.decodeStream(in);
                // If the stream could not be decoded, bmp is null and the compress call throws;
                // the catch below turns that into false.
                String fileNameByUrl = mCacheFileNamer.getFileNameByUrl(url);
                
                //直接对bmp进行压缩
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The image is re-encoded, so the cached file is PNG whatever format the server
                // sent.
                bmp.compress(Bitmap.CompressFormat.PNG, 70, bos);
                File img_file = new File(mImageCacheDirectory, fileNameByUrl);
                // When the file already exists, createNewFile returns false and the stream below
                // still truncates and rewrites it.
                img_file.createNewFile();
                FileOutputStream fos = new FileOutputStream(img_file);
                fos.write(bos.toByteArray());
                fos.flush();
                fos.close();
                result = true;
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Tests existence only, not whether the file decodes; it needs initialize to have set the
     * directory and namer.
     */
    public static boolean isCacheAvailable(String url)
    {
       String dir = mImageCacheDirectory.getPath();
       String fileNameByUrl = mCacheFileNamer.getFileNameByUrl(url);
       File file = new File(dir, fileNameByUrl);
       return file.exists();
    }
    
    /**
     * Bounded by the screen size, with the configured placeholder as fallback.
     */
    public static Bitmap getCachedBitmap(String url){
        return getCachedBitmap(url, mMaxWidth, mMaxHeight, mPlaceHolderBmp);
    }
    
    /**
     * Both exception types only carry control to the catch in getCachedBitmap that returns the
     * fallback bitmap.
     */
    private static class FileNotFoundException extends Exception{
        private static final long serialVersionUID = 7627893434180854391L;
    }
    private static class BitmapHasNoBoundException extends Exception{
        private static final long serialVersionUID = -6792270414171079804L;
    }
    
    /**
     * Decodes twice: first only the header for the size, then the pixels with a sample size; a
     * missing file, unreadable header or exception returns defbmp.
     */
    public static Bitmap getCachedBitmap(String url, int maxWidth, int maxHeight, Bitmap defbmp){
        Bitmap ret = null;
        try{
            String dir = mImageCacheDirectory.getPath();
            String fileNameByUrl = mCacheFileNamer.getFileNameByUrl(url);
            File file = new File(dir, fileNameByUrl);
            if(file.exists())
            {
                final BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bounds);
                
                // BitmapFactory sets outWidth to -1 when it cannot read the header.
                if(bounds.outWidth != -1)
                {
                    int width = bounds.outWidth;
                    int height = bounds.outHeight;
                    // Both dimensions decide whether to resample, but only the width sets the
                    // sample size; if only the height is too large the loop never runs and the
                    // size stays 1.
                    boolean withinBounds = width<=maxWidth && height<=maxHeight;

                    BitmapFactory.Options resample = new BitmapFactory.Options();
                    if(!withinBounds)
                    {
                        //downsample by a power of two towards maxWidth
                        int newWidth = width;
                        int sampleSize = 1;
                        // For width 1000 and maxWidth 300 the loop gives 500 (size 2), then 250
                        // (size 4); the halving below leaves 2, so the decode is about 500 wide.
                        while(newWidth > maxWidth)
                        {
                            newWidth /= 2;
                            sampleSize *= 2;
                        }
                        if(sampleSize != 1)
                        {
                            sampleSize /= 2;
                        }
                        resample.inSampleSize = sampleSize;
                    }
                    ret = BitmapFactory.decodeFile(file.getPath(), resample);
                }
                else
                {
                    throw new BitmapHasNoBoundException();
                }
            }
            else
            {
                throw new FileNotFoundException();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ret = defbmp;
        }
       
        return ret;
    }
    

    /**
     * The image subdirectory sits in the app's cache directory, which getCacheDir provides, so one
     * mkdir level is enough; its result is not checked.
     */
    private static File getImageCacheDir(Context context) {
        File cache_dir = context.getCacheDir();
        File cache_image_dir = new File(cache_dir+"/image/");
        if(!cache_image_dir.exists())
        {
            cache_image_dir.mkdir();
        }
        return cache_image_dir;
    }
    
    /**
     * Converts dip to pixels with the density stored by initialize; at density 2.0, 10 dip gives
     * 20.0.
     */
    public static float toPixel(int dip){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, mDisplayMetrics);
    }
    
    /**
     * The name is used both to write and to look up a file, so the same URL must always give the
     * same name, and it must be a valid single file name.
     */
    public static interface CacheFileNamer{
        public String getFileNameByUrl(String url);
    }
    
    /**
     * The timestamp has millisecond resolution, so tasks queued in the same millisecond compare as
     * equal and their order is not defined.
     */
    static class ExecutionPair{
        long timestamp;
        Runnable runnable;
        ExecutionPair(Runnable r)
        {
            timestamp = System.currentTimeMillis();
            runnable = r;
        }
    }
    
    /**
     * Tasks run through this executor share the queue and the single worker with downloads, in the
     * same newest-first order.
     */
    public static ThreadPoolExecutor getThreadPoolExecutor(){
        return executor;
    }
}
