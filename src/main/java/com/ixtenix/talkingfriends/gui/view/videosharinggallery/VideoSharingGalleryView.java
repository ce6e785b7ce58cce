/*
 * Shows an in-app video gallery overlay with three tabs whose rows come from the top, new and my
 * lists held by VideoGalleryStore. isLoadable inflates the layout into a host container and builds
 * three ListViews whose adapters call createItemView; selectTab then points videoObjects and
 * listView at the chosen list. Each row loads its thumbnail on a WorkQueue worker, either
 * downloading it or decoding the cached file after a one-time HEAD check, and posts the result
 * back to the row's thread; rows whose thumbnail fails are dropped from their list. Votes and
 * reports collect in ratings, and isUnloadable tears the views down and queues a job that saves
 * the store, prunes the thumbnail cache and uploads the ratings.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.LazyImage;
import com.ixtenix.funnetworks.ui.touch.PressHighlighter;
import com.ixtenix.funnetworks.ui.touch.TimedPressListener;
import com.ixtenix.funnetworks.util.BitmapDecoder;
import com.ixtenix.funnetworks.util.HttpHelper;
import com.ixtenix.funnetworks.util.ThreadUtil;
import com.ixtenix.funnetworks.util.UriOpener;
import com.ixtenix.funnetworks.util.WorkQueue;
import com.google.gson.Gson;
import com.ixtenix.talkingfriends.BaseGameController;
import com.ixtenix.funnetworks.FlurryHelper;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.AppResources;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.AppUtils;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * Relies on the inherited view field, which isLoadable fills and isUnloadable clears, and on the
 * inherited unload(), which the close button, the back key and the promo dialog call.
 */
public class VideoSharingGalleryView extends LazyImage {
	
	public final static String TAG = VideoSharingGalleryView.class.getName();
	
	/**
	 * Thumbnails are cached as one file per video, named by the video ID alone, so the same ID
	 * always maps to the same file; the save job deletes files whose names match no ID in any
	 * list.
	 */
	private static String cacheDir = TalkingFriendsApplication.getAppDataPath() + "files/cache/";
	
	/**
	 * Static, so the prompt about the missing YouTube app is shown once per process across all
	 * gallery instances; later taps go straight to the mobile site.
	 */
	static boolean youtubeAppPromptShown = false;
	
	Activity activity;
	private LayoutInflater inflater;
	private int containerId;
	private TextView topButtonText;
	private TextView newButtonText;
	private ImageView thumbsUpButton;
	private BaseGameController activityStateHandler;

	protected ListView listView;
	ListView topListView;
	ListView newListView;
	ListView myListView;
	private int selectedTab;
	/**
	 * Refers to one of the store's lists rather than a copy, so removals through this field change
	 * the store list too; all three adapters read this one field.
	 */
	protected List<VideoSharingGalleryObject> videoObjects;
	AlertDialog dialog;
	/**
	 * Bounded in createItemView to the list's child count plus one, dropping the oldest entry
	 * first.
	 */
	protected LinkedList<ImageView> recentImages = new LinkedList<ImageView>();
	/**
	 * Remembers per video ID whether the thumbnail URL still answers, so the HEAD request runs
	 * once per video; an exception during the check also stores false. Worker threads write it,
	 * and Hashtable synchronizes each call.
	 */
	Hashtable<String, Boolean> videoAvailability;
	
	/**
	 * With pattern m:ss and UTC, a duration in milliseconds prints as minutes and seconds with no
	 * zone offset, e.g. 125 s becomes 125000 ms and prints "2:05".
	 */
	private static SimpleDateFormat timeFormat = (SimpleDateFormat)DateFormat.getTimeInstance();
	private static DecimalFormat viewCountFormat = new DecimalFormat();
	static {
		timeFormat.applyPattern("m:ss");
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Keyed by video ID so repeated votes on one video update a single record; reportEvents
	 * empties it only after a 200 response.
	 */
	protected Hashtable<String, RatingRecord> ratings = new Hashtable<String, RatingRecord>();
	
	/**
	 * ratingView is the row currently showing the rate layout; focusedView is the row last tapped
	 * to play, and updateRatingHighlight moves the highlight from the first to the second.
	 */
	protected View ratingView;
	protected View focusedView;

	/**
	 * Counts video taps in one open session; isLoadable resets it and isUnloadable turns it into
	 * an analytics bucket.
	 */
	protected int watchCount;

	MainProxy proxy;
	
	/**
	 * The store's cached lists load asynchronously on the store's handler; isLoadable returns
	 * false until the store reports loaded, so opening the gallery waits for this job.
	 */
	public VideoSharingGalleryView(Activity activity, int containerId) {
		this.activity = activity;
		this.containerId = containerId;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		videoAvailability = new Hashtable<String, Boolean>();
		watchCount = 0;
		proxy = TalkingFriendsApplication.getMainProxy();
		
		VideoGalleryStore store = VideoGalleryStore.getInstance();
		store.handler.post(new VideoGalleryStore.CachedListsLoader(store));

	}
	
	/**
	 * As a side effect this sets the listView field, so each call overwrites it; selectTab must
	 * run afterwards to point listView at the visible tab.
	 */
	private ListView createListView(int id) {
		listView = (ListView)view.findViewById(id);
		listView.setFastScrollEnabled(true);
		listView.setSmoothScrollbarEnabled(true);
		// getView below never reuses convertView, so a scrapped row is only discarded: marking its
		// video invisible and setting the row GONE makes any thumbnail job still queued for it
		// return early, and clearing the drawable releases the bitmap reference.
		listView.setRecyclerListener(new AbsListView.RecyclerListener() {
			
			@Override
			public void onMovedToScrapHeap(View view) {
				if (view != null) {
					if (view.getTag() != null)
						((VideoSharingGalleryObject)view.getTag()).setVisible(false);
					if (view.findViewById(AppResources.Id.videoGalleryObjectThumbnail) != null) {
						((ImageView)view.findViewById(AppResources.Id.videoGalleryObjectThumbnail)).setImageDrawable(null);
						((ImageView)view.findViewById(AppResources.Id.videoGalleryObjectThumbnail)).destroyDrawingCache();
					}
					view.destroyDrawingCache();
					view.setVisibility(View.GONE);
				}
			}
			
		});
		// The adapter reads the shared videoObjects field each time it is called, so after
		// setVideoList an invalidate is enough to show the new list.
		BaseAdapter adapter = new BaseAdapter(){
			@Override
			public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
				return createItemView(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return videoObjects.get(position);
			}

			@Override
			public int getCount() {
				int count;
				// A null list counts as empty, so a ListView can be bound before any tab has been
				// selected.
				if (videoObjects == null) {
					count = 0;
				} else {
					count = videoObjects.size();
				}
				return count;
			}
		};
		listView.setAdapter(adapter);
		return listView;
	}

	/**
	 * Returns a blank placeholder View when no list is bound or when the position lies beyond the
	 * list, which happens after a removal has shrunk it; in that case it also invalidates the
	 * ListView so the adapter is asked again with the new count.
	 */
	protected final synchronized View createItemView(final int position) {
		View v;
		if (listView == null) {
			v = new View(activity);
		} else if (videoObjects == null || position >= videoObjects.size()) {
			listView.invalidateViews();
			v = new View(activity);
		} else {
			final VideoSharingGalleryObject video = videoObjects.get(position);
			final View view = inflater.inflate(AppResources.Layout.video_sharing_gallery_object, null);
			
			final ImageView thumbnail = (ImageView) view.findViewById(AppResources.Id.videoGalleryObjectThumbnail);
			
			thumbnail.setImageDrawable(null);
			video.setVisible(true);
			view.setTag(video);
			view.setDrawingCacheEnabled(false);
			view.setWillNotCacheDrawing(true);
			thumbnail.setDrawingCacheEnabled(false);
			thumbnail.setWillNotCacheDrawing(true);
			// The presence of this file chooses the path: no file means download and cache, a file
			// means verify the video still exists and decode locally.
			final String fileName = cacheDir + video.getVideoId();

			if (!AppUtils.fileExists(fileName)) {
				// The tab is captured now so that a failed load removes the video from the list it
				// was shown in, even if the user switches tabs before the job runs.
				final int tab = selectedTab;
				Runnable r = new Runnable() {

					@Override
					public void run() {
						Bitmap bitmap;
						try {
							// The row may have been scrapped (set GONE) while the job waited or
							// while the download ran; checking before and after avoids the network
							// call or recycles a bitmap nobody will show.
							if (view.getVisibility() != View.VISIBLE) {
								return;
							}
							bitmap = AppUtils.downloadBitmap(video.getThumbnailUrl(), getCacheDir() + video.getVideoId(), thumbnail.getLayoutParams().width, thumbnail.getLayoutParams().height);
							if (view.getVisibility() != View.VISIBLE) {
								bitmap.recycle();
								return;
							}
						} catch (Exception e) {
							// Any failure of the download or of the visibility checks hides the
							// video for good: it is flagged removed, the thumbnail shows the
							// placeholder and the entry is taken out of its list.
							video.setRemoved(true);
							video.setVisible(false);
							fadeInIcon(thumbnail);
							removeItem(video, view, tab);
							return;
						}
						fadeInBitmap(thumbnail, bitmap);
					}
				};
				WorkQueue.getInstance().postAtFront(r);
			} else {
				final int tab = selectedTab;
				Runnable r = new Runnable() {

					@Override
					public void run() {
						try {
							if (view.getVisibility() != View.VISIBLE) {
								return;
							}
							// the server is asked only once per video whether its thumbnail still exists
							Boolean exist = videoAvailability.get(video.getVideoId());
							if (exist == null) {
								String url = video.getThumbnailUrl();
								String userAgent = FunNetworks.getClientId();
								// Only the status code is needed, so a HEAD request is sent; any
								// code other than 404 counts as available, e.g. 200 or 500 both
								// give true.
								HttpUriRequest request = new HttpHead(url);
								request.setHeader("User-Agent", userAgent + " gzip");
								request.setHeader("Accept-Encoding", "gzip");
								HttpClient client = new DefaultHttpClient(HttpHelper.createHttpParams());
								HttpResponse httpResponse = client.execute(request);
								StatusLine status = httpResponse.getStatusLine();
								exist = status.getStatusCode() == 404 ? false : true;
								videoAvailability.put(video.getVideoId(), exist);
							}
							if (exist) {
								if (view.getVisibility() != View.VISIBLE) {
									return;
								}
								int width = thumbnail.getLayoutParams().width;
								int height = thumbnail.getLayoutParams().height;
								BitmapFactory.Options options = BitmapDecoder.createDefaultOptions();
								// Two-pass decode: the first pass reads only the image bounds,
								// then the sample size is derived from the layout size; layout
								// sizes such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) skip this
								// and decode at full size.
								if (width > 0 && height > 0) {
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(fileName, options);
									options.inJustDecodeBounds = false;
									options.inSampleSize = BitmapDecoder.calculateInSampleSize(options.outWidth, options.outHeight, width, height);
								}
								options.inScaled = false;
								Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
								if (view.getVisibility() != View.VISIBLE) {
									bitmap.recycle();
									return;
								}
								fadeInBitmap(thumbnail, bitmap);
							} else {
								video.setRemoved(true);
								video.setVisible(false);
								fadeInIcon(thumbnail);
								removeItem(video, view, tab);
							}
						} catch (Exception e) {
							// Storing false here makes later rows for the same video skip the
							// network and go straight to removal.
							videoAvailability.put(video.getVideoId(), false);
							e.printStackTrace();
							video.setRemoved(true);
							video.setVisible(false);
							fadeInIcon(thumbnail);
							removeItem(video, view, tab);
						}
					}
				};
				WorkQueue.getInstance().postAtFront(r);
			}
			
			// The impression URL is requested in the background once per video object; the flag is
			// set even when there is no URL, so rebinding the row never fires it again.
			if (!video.isImpressionShown() && video.getImpUrl() != null && !video.getImpUrl().equals("")) {
				WorkQueue.getInstance().post(new Runnable() {
					public void run() {
						try {
							HttpHelper.executeGet(video.getImpUrl());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			video.setImpressionShown(true);
			
			view.findViewById(AppResources.Id.videoGalleryThumbnailProgressBar).setAnimation(AnimationUtils.loadAnimation(activity, AppResources.Anim.net_loading_icon_fade_in));
			
			((TextView)view.findViewById(AppResources.Id.videoGalleryObjectTitle)).setText(video.getTitle());
			((TextView)view.findViewById(AppResources.Id.videoGalleryObjectDescription)).setText(video.getDescription());
			
			int thumbsUpCount = video.getThumbsUpCount();
			int totalVotes = thumbsUpCount + video.getThumbsDownCount();

			double thumbUpPercent = 0;
			
			TextView thumbUpCountView = (TextView)view.findViewById(AppResources.Id.videoGalleryObjectThumbUpCount);
			if (totalVotes>0) {
				// Integer truncation of the share of up votes, e.g. 30 up and 10 down gives 75.0
				// and "75%", while 2 up of 3 gives 66.67 and "66%"; with no votes the count and
				// icon are hidden.
				thumbUpPercent = (100d * video.getThumbsUpCount() / totalVotes);
				thumbUpCountView.setVisibility(View.VISIBLE);
				view.findViewById(AppResources.Id.videoGalleryObjectThumbUpIcon).setVisibility(View.VISIBLE);
			}
			else {
				thumbUpCountView.setVisibility(View.GONE);
				view.findViewById(AppResources.Id.videoGalleryObjectThumbUpIcon).setVisibility(View.GONE);
			}
			thumbUpCountView.setText(((int)thumbUpPercent)+"%");

			TextView viewsCountView = (TextView)view.findViewById(AppResources.Id.videoGalleryObjectViewsCount);
			if (video.getViewCount() > 0) {
				// The count gets the default locale's digit grouping before it is inserted into
				// the views string resource.
				String countString = viewCountFormat.format(video.getViewCount());
				countString = String.format(activity.getString(AppResources.String.views), countString);
				viewsCountView.setText(countString);
				viewsCountView.setVisibility(View.VISIBLE);
			} else {
				viewsCountView.setVisibility(View.GONE);
			}
			
			String author = video.getAuthor();
			TextView authorView = (TextView)view.findViewById(AppResources.Id.videoGalleryObjectAuthor);
			if (author == null || author.equalsIgnoreCase("")) {
				authorView.setVisibility(View.GONE);
			}
			else {
				authorView.setText(author);
				authorView.setVisibility(View.VISIBLE);
			}
			
			// The duration is taken as seconds and converted to milliseconds for the formatter;
			// zero seconds hides the label.
			String duration = timeFormat.format(video.getDuration()*1000);
			TextView durationView = (TextView)view.findViewById(AppResources.Id.videoGalleryObjectDuration);
			if (duration == null || video.getDuration()==0) {
				durationView.setVisibility(View.GONE);
			}
			else {
				durationView.setText(duration);
				durationView.setVisibility(View.VISIBLE);
			}
			
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (video.getClickUrl() != null && !video.getClickUrl().equals("")) {
						WorkQueue.getInstance().post(new Runnable() {
							public void run() {
								try {
									HttpHelper.executeGet(video.getClickUrl());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
					// The engine is suspended and recording stopped before leaving the app for the
					// video.
					activityStateHandler.suspendEngine();
					Engine.getInstance().stopRecording();
					final String videoId = video.getVideoId();
					// try the YouTube app first, fall back to the mobile site
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
					// When no app handles the vnd.youtube scheme the start call throws and the
					// mobile site is used, after asking once per process.
					try {
						// This request code is the one isDialogAllowed checks, so coming back from
						// the video triggers the rating highlight and the promo.
						activity.startActivityForResult(intent, 93845);
					} catch (Exception e) {
						if (!youtubeAppPromptShown) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage(activity.getString(AppResources.String.video_gallery_no_youtube_app));
							builder.setPositiveButton(activity.getString(AppResources.String.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									openYoutube(videoId);
									dialog.dismiss();
								}
							});
							builder.setNegativeButton(activity.getString(AppResources.String.no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
							dialog = builder.show();
							youtubeAppPromptShown = true;
						} else {
							openYoutube(videoId);
						}
					}
					watchCount++;
					
					// A removed video gets no focus, so returning from it highlights no row and
					// shows no promo.
					if (video.isRemoved()) {
						focusedView = null;
					} else {
						focusedView = v;
					}
				}
				
			});
			
			ImageView like = (ImageView)view.findViewById(AppResources.Id.videoGalleryObjectButtonRateUp);
			// Rating runs on release of the press, after the highlighter's own release handling.
			like.setOnTouchListener(new PressHighlighter() {
				@Override
				public void onRelease(View v, MotionEvent e) {
					super.onRelease(v, e);
					rateUp(video);
				}
			});
			
			ImageView dislike = (ImageView)view.findViewById(AppResources.Id.videoGalleryObjectButtonRateDown);
			dislike.setOnTouchListener(new PressHighlighter() {
				@Override
				public void onRelease(View v, MotionEvent e) {
					super.onRelease(v, e);
					rateDown(video);
				}
			});
			
			ImageView report = (ImageView)view.findViewById(AppResources.Id.videoGalleryObjectButtonReport);
			// The tap message is formatted with 3, matching the 3000 ms passed to the listener; a
			// tap only explains, and holding leads to a confirmation dialog before markOffensive
			// runs.
			report.setOnTouchListener(new TimedPressListener(3000L) {
				@Override
				public void onTap() {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(String.format(activity.getString(AppResources.String.video_gallery_report_hold_button), 3L));
					builder.setNeutralButton(AppResources.String.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					dialog = builder.show();
				}

				@Override
				public void onHold() {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(activity.getString(AppResources.String.video_gallery_report_video_question));
					builder.setPositiveButton(AppResources.String.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							markOffensive(video);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(AppResources.String.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					dialog = builder.show();
				}
			});
			
			// Keeps at most childCount + 1 thumbnails, e.g. with 6 visible children the list holds
			// up to 7, dropping the oldest first.
			if (recentImages.size() >= listView.getChildCount()+1) {
				recentImages.removeFirst();
			}
			recentImages.add(thumbnail);
			v = view;
			
		}

		return v;
	}
	
	@Override
	protected final boolean isLoadable() {
		// Refuses to open until the store has loaded and while the proxy returns a dialog for id
		// -9; a container that already has children means the gallery is already showing.
		if (!VideoGalleryStore.getInstance().loaded || proxy.createDialog(-9, null) != null) {
			return false;
		}
		ViewGroup container = (ViewGroup)activity.findViewById(containerId);
		if (container.getChildCount() > 0) {
			return false;
		}
		
		view = activity.getLayoutInflater().inflate(AppResources.Layout.video_sharing_gallery, container);
		PressHighlighter topHighlighter = new PressHighlighter() {
			@Override
			public void onRelease(View v, MotionEvent e) {
				super.onRelease(v, e);
				selectTab(0);
			}
		};
		topButtonText = (TextView)view.findViewById(AppResources.Id.videoGalleryTopButtonText);
		topButtonText.setOnTouchListener(topHighlighter);
		// Each tab label is sized to the natural width of its background image.
		if (topButtonText.getLayoutParams() != null) {
			topButtonText.getLayoutParams().width = topButtonText.getBackground().getIntrinsicWidth();
		}
		
		PressHighlighter newHighlighter = new PressHighlighter() {
			@Override
			public void onRelease(View v, MotionEvent e) {
				super.onRelease(v, e);
				selectTab(1);
			}
		};
		newButtonText = (TextView)view.findViewById(AppResources.Id.videoGalleryNewButtonText);
		newButtonText.setOnTouchListener(newHighlighter);
		if (newButtonText.getLayoutParams() != null) {
			newButtonText.getLayoutParams().width = newButtonText.getBackground().getIntrinsicWidth();
		}
		PressHighlighter myHighlighter = new PressHighlighter() {
			@Override
			public void onRelease(View v, MotionEvent e) {
				super.onRelease(v, e);
				selectTab(2);
			}
		};
		thumbsUpButton = (ImageView)view.findViewById(AppResources.Id.videoGalleryThumbsUpImageButton);
		thumbsUpButton.setOnTouchListener(myHighlighter);
		
		((ImageView)view.findViewById(AppResources.Id.videoGalleryCloseButton)).setOnTouchListener(new PressHighlighter() {
			@Override
			public void onRelease(View v, MotionEvent e) {
				super.onRelease(v, e);
				unload();
			}
		});
		
		// Created once per instance and reused on every later load; it is paused when the gallery
		// opens and resumed when it closes.
		if (activityStateHandler == null) {
			
			activityStateHandler = new BaseGameController() {

				@Override
				public boolean isPausable() {
					proxy.isLegacy();
					resumePending = true;
					return false;
				}

				@Override
				public boolean isResumable() {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					// Returns true only for the first call after onPause, because onPause clears
					// active and this call sets it.
					boolean didResume = active;
			        active = true;
			        return !didResume;
					
				}

				@Override
				public boolean isDialogAllowed(int id) {
					// Both request codes used by this class are handled here and suppress the
					// default dialog: 93845 marks a return from a video, 6548 a return from a
					// promo link.
					if (93845 == id) {
						updateRatingHighlight();
						showPromo();
						return false;
					} else if (6548 == id) {
						return false;
					}
					return true;
				}

				@Override
				public boolean onBackPressed() {
					return unload();
				}

				@Override
				public void onPause() {
					super.onPause();
					resumePending = false;
					active = false;
					proxy.softPause();
					proxy.addCallback(this);
				}
				
				@Override
		        public void onResume() {
		        	super.onResume();
					proxy.isLegacy();
					if (resumePending) {
						proxy.softResume();
					} else {
						proxy.softResume();
					}
		          	proxy.removeCallback(this);
				}

			};

		}
		
		// All three lists must exist before selectTab, which reads every one of them; selectTab(0)
		// then rebinds listView, which the last call left on myListView.
		topListView = createListView(AppResources.Id.topVideoList);
		newListView = createListView(AppResources.Id.newVideoList);
		myListView = createListView(AppResources.Id.myVideoList);

		proxy.onViewOpened();
		// Pairs with the onResume call in isUnloadable.
		activityStateHandler.onPause();
		selectedTab = 0;
		selectTab(selectedTab);
        listView.invalidateViews();
		view.setVisibility(View.VISIBLE);
		container.setVisibility(View.VISIBLE);
		watchCount = 0;
		
    	FlurryHelper.logTimedEvent("VideoGallery");
		return true;
	}
	
	@Override
	protected synchronized boolean isUnloadable() {
		String eventValue = "";
		// Buckets the watch count for analytics, e.g. 0 gives "0", 3 gives "1-5", 5 gives "5-15",
		// 14 gives "5-15" and 50 gives ">50".
		if (watchCount <= 0) {
			eventValue = "0";
		}
		else if (watchCount < 5) {
			eventValue = "1-5";
		}
		else if (watchCount < 15) {
			eventValue = "5-15";
		}
		else if (watchCount < 50) {
			eventValue = "15-50";
		}
		else {
			eventValue = ">50";
		}
    	FlurryHelper.logEvent("VideoGallery", "views", eventValue);
    	FlurryHelper.endTimedEvent("VideoGallery");
		view.setVisibility(View.GONE);
		ViewGroup container = (ViewGroup)activity.findViewById(containerId);
		container.setOnTouchListener(null);
		container.setVisibility(View.GONE);
		if (container.getChildCount() > 0) {
			container.removeAllViews();
		}
		view = null;
		listView = null;
		// Built once and reused by later unloads; it only reads the store and this object's
		// ratings, so reuse is unaffected by the views being cleared.
		if (saveRunnable == null) {
			saveRunnable = new Runnable() {
				
				@Override
				public void run() {
					VideoGalleryStore store = VideoGalleryStore.getInstance();
					// The blacklist and the three lists are written while holding store.lock; the
					// blacklist values, which markOffensive sets equal to the IDs, become a JSON
					// string array.
					synchronized (store.lock) {
						Hashtable<String,String> blacklist = store.blacklist;
						Gson gson = new Gson();
						String[] temp = new String[blacklist.size()];
						Iterator<String> iterator = blacklist.values().iterator();
						int i = 0;
						while (iterator.hasNext()) {
							temp[i++] = iterator.next();
						}
						String jsonBlacklist = gson.toJson(temp, String[].class);
						
						try {
							ThreadUtil.writeFile(TalkingFriendsApplication.getMainProxy(), "galleryBlacklist", jsonBlacklist);
						} catch (IOException e) {
						}
	
						VideoGalleryStore.saveList("topGalleryList", store.topList);
						VideoGalleryStore.saveList("newGalleryList", store.newList);
						VideoGalleryStore.saveList("myGalleryList", store.myList);
					}
					// delete cached thumbnails of videos no longer in any list
					File cacheDir = new File(getCacheDir());
					File[] files = cacheDir.listFiles();
					// listFiles returns null when the directory does not exist, in which case
					// nothing is pruned.
					if (files != null) {
						HashSet<String> ids = new HashSet<String>();
						collectVideoIds(VideoGalleryStore.getInstance().topList, ids);
						collectVideoIds(VideoGalleryStore.getInstance().newList, ids);
						collectVideoIds(VideoGalleryStore.getInstance().myList, ids);
						for (File file : files) {
							if (!ids.contains(file.getName())) {
								file.delete();
							}
						}
					}
					// The ratings upload runs here on the worker thread, after the store has been
					// saved.
					reportEvents();
				}

			};
		}
		WorkQueue.getInstance().post(saveRunnable);
		// Resuming the host here pairs with the onPause call in isLoadable.
		activityStateHandler.onResume();
		topListView = null;
		newListView = null;
		myListView = null;
		recentImages = new LinkedList<ImageView>();
		ratingView = null;
		focusedView = null;
		return true;
	}
	
	private Runnable saveRunnable;

	/**
	 * Uses the same request code as the app launch, so returning from the site also triggers the
	 * highlight and the promo.
	 */
	public final void openYoutube(String id) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.youtube.com/watch?v=" + id));
		activity.startActivityForResult(intent, 93845);
	}

	/**
	 * Clears the rate layout and background of the previously highlighted row, then shows them on
	 * the row last tapped; with no focused row the old highlight is removed and nothing new is
	 * shown.
	 */
	public final void updateRatingHighlight() {
		if (ratingView != null) {
			ratingView.findViewById(AppResources.Id.videoGalleryObjectRateVideoLayout).setVisibility(View.GONE);
			ratingView.setBackgroundColor(Color.BLACK);
		}
		if (focusedView != null) {
			ratingView = focusedView;
			ratingView.findViewById(AppResources.Id.videoGalleryObjectRateVideoLayout).setVisibility(View.VISIBLE);
			ratingView.setBackgroundColor(0xFF1F3C4C);
		}
	}

	/**
	 * Skipped when the childMode preference is set, when no row is focused, or when the video
	 * lacks promo URL or text; the dialog is handed to the proxy under id -12 instead of being
	 * shown directly.
	 */
	public final void showPromo() {
		SharedPreferences preferences = activity.getSharedPreferences(proxy.getPreferencesName(),
				Context.MODE_PRIVATE);
		boolean childMode = preferences.getBoolean("childMode", false);
		if (!childMode && focusedView != null) {
			final VideoSharingGalleryObject video = (VideoSharingGalleryObject) focusedView.getTag();
			if (video.getPromoUrl() != null && video.getPromoText() != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(video.getPromoText());
				builder.setPositiveButton(activity.getString(AppResources.String.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						proxy.showAppDialog(-12);
						String promoUrl = video.getPromoUrl();
						// Promo URLs containing this marker close the gallery before the link is
						// opened.
						if (promoUrl.contains("o7wardrobe")) {
							unload();
						}
						// Request code 6548 makes isDialogAllowed suppress the dialog on return.
						UriOpener.openUri(activity, Uri.parse(promoUrl), 6548);
					}
				});
				builder.setNegativeButton(activity.getString(AppResources.String.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						proxy.showAppDialog(-12);
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						proxy.dismissAppDialog(-12);
					}
				});
				dialog = builder.create();
				proxy.createDialog(-12, dialog);
			}
		}
	}
	
	/**
	 * listView must be set before setVideoList, which invalidates it; a value other than 0, 1 or 2
	 * only stores selectedTab and changes nothing on screen.
	 */
	protected final void selectTab(int which) {
		selectedTab = which;
		switch (selectedTab) {
		case 0:
			listView = topListView;
			setVideoList(VideoGalleryStore.getInstance().topList);
			topButtonText.setSelected(true);
			newButtonText.setSelected(false);
			thumbsUpButton.setSelected(false);
			topListView.setVisibility(View.VISIBLE);
			newListView.setVisibility(View.GONE);
			myListView.setVisibility(View.GONE);
			break;
		case 1:
			listView = newListView;
			setVideoList(VideoGalleryStore.getInstance().newList);
			topButtonText.setSelected(false);
			newButtonText.setSelected(true);
			thumbsUpButton.setSelected(false);
			topListView.setVisibility(View.GONE);
			newListView.setVisibility(View.VISIBLE);
			myListView.setVisibility(View.GONE);
			break;
		case 2:
			listView = myListView;
			setVideoList(VideoGalleryStore.getInstance().myList);
			topButtonText.setSelected(false);
			newButtonText.setSelected(false);
			thumbsUpButton.setSelected(true);
			topListView.setVisibility(View.GONE);
			newListView.setVisibility(View.GONE);
			myListView.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void setVideoList(List<VideoSharingGalleryObject> videoList) {
		// Compared by identity; switching to another list drops the rating highlight, because
		// ratingView belongs to a row of the old list.
		if (videoObjects != videoList) {
			if (ratingView != null) {
				ratingView.findViewById(AppResources.Id.videoGalleryObjectRateVideoLayout).setVisibility(View.GONE);
			}
			ratingView = null;
			videoObjects = videoList;
			listView.invalidateViews();
		}
	}

	/**
	 * A later vote replaces an earlier one, so the record ends as up 1 and down 0 even after a
	 * down vote.
	 */
	protected final void rateUp(VideoSharingGalleryObject object) {
		FlurryHelper.logEvent("VideoGalleryFlags", "flags", "up");
		object.rateThumbsUp();
		RatingRecord record = ratings.get(object.getVideoId());
		if (record == null) {
			record = new RatingRecord(object.getVideoId(), true, false, false);
			ratings.put(object.getVideoId(), record);
		} else {
			record.up = 1;
			record.down = 0;
		}
		listView.invalidateViews();
		
		// The video is added to the my list unless an entry with the same ID, ignoring case, is
		// already there.
		List<VideoSharingGalleryObject> myList = VideoGalleryStore.getInstance().myList;
		for (VideoSharingGalleryObject video : myList) {
			if (video.getVideoId().equalsIgnoreCase(object.getVideoId())) {
				return;
			}
		}
		
		VideoGalleryStore.getInstance().addToMyList(object);
	}
	
	protected final void rateDown(VideoSharingGalleryObject object) {
		FlurryHelper.logEvent("VideoGalleryFlags", "flags", "down");
		object.rateThumbsDown();

		// Removes the object itself and then the first entry whose ID matches ignoring case, which
		// drops a different object holding the same video.
		List<VideoSharingGalleryObject> list = VideoGalleryStore.getInstance().myList;
		list.remove(object);
		for(int i=0; i<list.size(); i++) {
			VideoSharingGalleryObject video = list.get(i);
			if (video.getVideoId().equalsIgnoreCase(object.getVideoId())) {
				list.remove(i);
				break;
			}
		}
		
		RatingRecord record = ratings.get(object.getVideoId());
		if (record == null) {
			record = new RatingRecord(object.getVideoId(), false, true, false);
			ratings.put(object.getVideoId(), record);
		} else {
			record.down = 1;
			record.up = 0;
		}
		listView.invalidateViews();
	}

	/**
	 * The blacklist entry and the removal from the visible list happen at once on the calling
	 * thread; removal by ID from all three store lists and the offensive flag in ratings follow on
	 * a worker.
	 */
	protected final void markOffensive(final VideoSharingGalleryObject video) {
    	FlurryHelper.logEvent("VideoGalleryFlags", "flags", "offensive");
		VideoGalleryStore store = VideoGalleryStore.getInstance();
		store.blacklist.put(video.getVideoId(), video.getVideoId());
		videoObjects.remove(video);
		listView.invalidateViews();
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				removeFromList(video, VideoGalleryStore.getInstance().topList);
				removeFromList(video, VideoGalleryStore.getInstance().newList);
				removeFromList(video, VideoGalleryStore.getInstance().myList);

				RatingRecord record = ratings.get(video.getVideoId());
				if (record == null) {
					record = new RatingRecord(video.getVideoId(), false, false, true);
					ratings.put(video.getVideoId(), record);
				} else {
					record.offensive = 1;
				}
			}
		};
		WorkQueue.getInstance().post(r);
	}

	/**
	 * Removes at most one entry, the first whose ID matches ignoring case; no match leaves the
	 * list unchanged.
	 */
	protected static void removeFromList(VideoSharingGalleryObject object, List<VideoSharingGalleryObject> videoList) {
		for(int i=0; i<videoList.size(); i++) {
			VideoSharingGalleryObject video = videoList.get(i);
			if (video.getVideoId().equalsIgnoreCase(object.getVideoId())) {
				videoList.remove(i);
				break;
			}
		}
	}
    
    /**
     * Sends every pending rating record as JSON, signed with a SHA-1 hex digest over source,
     * network ID, timestamp, JSON body and a constant suffix; the same ID and timestamp go in the
     * query string.
     */
    protected final void reportEvents() {
    	String networkId = AppUtils.getNetworkId(activity);
		String timestamp = System.currentTimeMillis() + "";

		RatingRecord[] array = new RatingRecord[ratings.size()];
		Iterator<RatingRecord> iterator = ratings.values().iterator();
		int i = 0;
		while (iterator.hasNext()) {
			array[i++] = iterator.next();
		}
		RatingReport records = new RatingReport(array);
		
		Gson json = new Gson();
		String description = json.toJson(records, records.getClass());
		String source = "YouTube";

		String sig = AppUtils.sha1Hex(source + networkId + timestamp + description + "SIGNATURE_SALT");

		Uri.Builder builder = new Uri.Builder();
		builder.scheme("http");
		builder.authority(FunNetworks.getHost(activity));
		String path = "rest/talkingFriends/v1/video/report-event/" + source + "/";

		builder.path(path);
		// The query parameter name switches between uid and did to match the kind of ID
		// FunNetworks is set to use.
		String idType = FunNetworks.isUseUid() ? "uid" : "did";
		builder.appendQueryParameter(idType, networkId);
		builder.appendQueryParameter("timestamp", timestamp);
		builder.appendQueryParameter("sig", sig);
		Uri uri = builder.build();
		HttpResponse response;
		try {
			response = HttpHelper.executeRequest(FunNetworks.resolveHostForContext(uri.toString(), activity), description, false,
					FunNetworks.getClientId(), new StringBuilder());
			int status = response.getStatusLine().getStatusCode();
			// Only a 200 response clears the records; other statuses and exceptions keep them for
			// the next unload.
			if (status == 200) {
				ratings.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
     }

	static void collectVideoIds(List<VideoSharingGalleryObject> list, HashSet<String> videoIds) {
		// The list is locked while it is iterated, since the save job runs on a worker thread
		// while the UI may change the list.
		synchronized(list) {
			Iterator<VideoSharingGalleryObject> i = list.iterator();
			while(i.hasNext()) {
				VideoSharingGalleryObject video = i.next();
				videoIds.add(video.getVideoId());
			}
		}
	}
	
	/**
	 * Posted to the view's thread because callers run on worker threads; it shows the view centred
	 * with a fade.
	 */
	protected static void fadeInIcon(final ImageView imageView) {
		imageView.post(new Runnable() {
			public void run() {
				imageView.setAnimation(AnimationUtils.loadAnimation(imageView.getContext(), AppResources.Anim.net_icon_fade_in));
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setVisibility(View.VISIBLE);
				imageView.invalidate();
			}
		});
	}
	
	/**
	 * Posted to the row's thread; the captured tab picks both the store list and the ListView, and
	 * an unknown tab does nothing.
	 */
	protected final void removeItem(final VideoSharingGalleryObject video, final View itemView, final int tab) {
		itemView.post(new Runnable() {
			public void run() {
				List<VideoSharingGalleryObject> list;
				ListView listView;
				switch (tab) {
				case 0:
					list = VideoGalleryStore.getInstance().topList;
					listView = topListView;
					break;
				case 1:
					list = VideoGalleryStore.getInstance().newList;
					listView = newListView;
					break;
				case 2:
					list = VideoGalleryStore.getInstance().myList;
					listView = myListView;
					break;
				default:
					return;
				}
				list.remove(video);
			// The ListView field is null once the gallery has been unloaded; then only the store
			// list is changed.
			if (listView != null) {
				// Removes the row from layout when one of the current children is tagged with this
				// video; when none is, the first child is removed instead.
				for (int i=0; i<listView.getChildCount(); i++) {
					View item = listView.getChildAt(i);
					if (item.getTag().equals(video)) {
						listView.removeViewInLayout(itemView);
						try {
							listView.removeViews(0, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
				}
				try {
					listView.removeViews(0, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			}
		});
	}

	/**
	 * Posted to the view's thread because the bitmap is decoded on a worker thread.
	 */
	protected final void fadeInBitmap(final ImageView imageView, final Bitmap bitmap) {
		imageView.post(new Runnable() {
			public void run() {
				imageView.setAnimation(AnimationUtils.loadAnimation(imageView.getContext(), AppResources.Anim.net_icon_fade_in));
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
				imageView.invalidate();
			}
		});
	}

	public static String getCacheDir() {
		return cacheDir;
	}

}
