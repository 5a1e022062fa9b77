package com.valdania.b2c.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.valdania.b2c.api.ErrorCodes;
import com.valdania.b2c.api.ValdaniaMsgHandler;

import java.lang.ref.WeakReference;

/**
 * Base fragment that provides an interface to execute background tasks that interact with the server. In case you're interested in one 'msgType',
 * you can just call startTask and don't worry about activity. Fragment should also override (onPreExecute,
 * onPostExecute, onCancel) to handle response accordingly.
 *
 */
public class ValdaniaFragment extends DialogFragment {

	private static final String ERROR_VISIBILITY = "errorVisibility";
	private static final String PROGRESS_VISIBILITY = "progressVisibility";
	
	
	protected View mProgressView;
	protected View mFragmentView;
	protected View mErrorView;
	
	/**
	 * Stores all of the [running] tasks by message type, so that they can be 'canceled' after we destroy this fragment
	 */
	private ArrayMap<Integer, ValdaniaTask> mValdaniaTasks = new ArrayMap<Integer, ValdaniaTask>();
	
	/**
	 * Set when the progress dialog couldn't be dismissed because the fragment wasn't attached; the dialog is then dismissed in onAttach.
	 */
	private boolean mShouldHideDialog = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance survives configuration changes, so the task map and
		// mShouldHideDialog carry over and callbacks reach the same fragment.
		setRetainInstance(true);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    
	    // Subclasses must assign mErrorView and mProgressView before this runs, in onCreateView,
	    // or the saved visibility is not restored.
	    if (savedInstanceState != null) {
	    	if (mErrorView != null) {
	    		this.mErrorView.setVisibility(savedInstanceState.getInt(ERROR_VISIBILITY));
	    	}
	    	if (mProgressView != null) {
	    		this.mProgressView.setVisibility(savedInstanceState.getInt(PROGRESS_VISIBILITY));
	    	}	    
	    }
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mErrorView != null) {
        	outState.putInt(ERROR_VISIBILITY, mErrorView.getVisibility());
        }
        if (mProgressView != null) {
            outState.putInt(PROGRESS_VISIBILITY, mProgressView.getVisibility());
        }
    }
	
	/**
	 * This method handles starting the task (in background) that will interact with our server. The request is handled by a handler, which is
	 * shared by all of the fragments. Fragment should also 'override' onPreExecute, onPostExecute and onCancel.
	 * 
	 * @param params - bundle set up with all of the needed params for executing the call, including "msgType".
	 * @param overwrite - if true, a previous task with the same "msgType" is canceled before the new one is started
	 */
	public void startTask(Bundle params, boolean overwrite) {
		
		try {
			int msg = params.getInt("msgType");
			
			// Without overwrite, put below replaces the map entry while the earlier task keeps
			// running. It can still call back, but onDestroy no longer cancels it.
			if (overwrite) {
				//prevent processing callbacks from old task
				ValdaniaTask task = mValdaniaTasks.remove(msg);
				if (task != null) {
					task.cancel(true);
				}
			}
			
			ValdaniaTask task = new ValdaniaTask(params, this);
			// The thread pool lets tasks run in parallel, so the shared handler may be called from
			// several threads at once.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			mValdaniaTasks.put(msg, task);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			//dismiss progress dialog if it couldn't be dismissed while detached
			if (mShouldHideDialog) {
				// The flag is set only by hideProgressDialog while the fragment is detached. Any
				// exception here is logged and the flag still ends up false.
				DialogFragment fragment = (DialogFragment) ((FragmentActivity)activity).getSupportFragmentManager().findFragmentByTag("progresDialogFragment");
				fragment.dismissAllowingStateLoss();
			}
			mShouldHideDialog = false;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows 'loading dialog'.
	 * 
	 * @param message - message to be shown in dialog; if message is null, no message argument is passed to the dialog
	 */
	public void showProgressDialog() {
		showProgressDialog(null);
	}
	
	public void showProgressDialog(String message) {
		
		try { 
			ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
			
			// Without a message the dialog gets no arguments bundle at all.
			if (message != null) {
				Bundle args = new Bundle();
				args.putString("message", message);
				progressDialogFragment.setArguments(args);
			}
			progressDialogFragment.show(getChildFragmentManager(), "progresDialogFragment");
			mShouldHideDialog = false;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hides 'loading dialog'
	 */
	
	public void hideProgressDialog() {
		
		try {
			//if not attached yet, hide dialog when we are sure that it can be hidden
			if (isAdded() && getActivity() != null) {
				DialogFragment fragment = (DialogFragment) getChildFragmentManager().findFragmentByTag("progresDialogFragment");
				fragment.dismissAllowingStateLoss();
				mShouldHideDialog = false;
			} else {
				mShouldHideDialog = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*********************************** CALBACK METHODS *******************************************/
	
	/**
	 * Override this method if you have interest in knowing when (task) request will run 
	 */
	protected void onPreExecute(int msg, Bundle params){};
	
	/**
	 * Override this method if you have interest in knowing that task is finished and you want to handle the output. 
	 */
	protected void onPostExecute(int msg, Bundle params, int errorCode){};
	
	/**
	 * Override this method if you have interest in knowing that a task is canceled and you want to handle it.
	 */
	protected void onCancel(int msg, Bundle params){};
	
	
	/*********************************** END OF CALBACK METHODS *******************************************/
	
	@Override
	public void onDestroy() {
	    // Cancelling with interrupt makes AsyncTask call onCancelled instead of onPostExecute, so
	    // the fragment gets onCancel for these tasks.
	    super.onDestroy();
		
		//cancel all of the tasks that are (still) active and working
		for (ValdaniaTask task : mValdaniaTasks.values()) {
			try {
				task.cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Override to be notified when user pay and checkout order
	 */
	public void notifyCheckout() {
		
	}
	
	/********************************* INNER CLASSES *******************************************/
	
	/**
	 * Class used for running the task call. Holds only a weak reference to the fragment, which may already be gone when callbacks arrive.
	 */
	private static class ValdaniaTask extends AsyncTask<Void, Void, Bundle> {
		
		/**
		 * Static, so a single handler instance serves every task of every fragment.
		 */
		private static ValdaniaMsgHandler handler = new ValdaniaMsgHandler();

		private WeakReference<ValdaniaFragment> mFragment;	
		private Bundle mParams;

		public ValdaniaTask(Bundle params, ValdaniaFragment fragment) {
			this.mParams = params;
			this.mFragment = new WeakReference<ValdaniaFragment>(fragment);
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		
			try {
				int msg = mParams.getInt("msgType");
				// Marks the request as failed (1) until the handler's result replaces it.
				// Subclasses see this value in onPreExecute.
				mParams.putInt("errorCode", ErrorCodes.FAILED);
				if (mFragment.get() != null) {
					mFragment.get().onPreExecute(msg, mParams);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}



		@Override
		protected void onCancelled() {
			super.onCancelled();
		
			try {
			int msg = mParams.getInt("msgType");			
			mParams.putInt("errorCode", ErrorCodes.FAILED);
				if (mFragment.get() != null) {
					mFragment.get().onCancel(msg, mParams);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}



		@Override
		protected Bundle doInBackground(Void... params) {
			// Runs on a pool thread; the returned bundle must carry "msgType" for onPostExecute.
			return handler.handleMsg(mParams);
		}
				
		@Override
		protected void onPostExecute(Bundle params) {
			super.onPostExecute(params);
			
			try {
				int msg = params.getInt("msgType");
				// A result without "errorCode" is reported as 1, the same value set before
				// execution.
				int errorCode = params.getInt("errorCode", ErrorCodes.FAILED);
				
				//pass data only to fragment if it is not dead yet
				if (mFragment.get() != null) {
					mFragment.get().onPostExecute(msg, params, errorCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//free up resources
			mFragment = null;
		}

		
	}
	
	
	/*********************************** END OF INTERNAL CLASSESS *******************************************/

}
