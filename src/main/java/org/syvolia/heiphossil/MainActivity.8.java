package org.syvolia.heiphossil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import org.syvolia.heiphossil.json.JSONStringer;
import org.syvolia.heiphossil.json.JSONWriter;
import org.syvolia.heiphossil.util.IabHelper;

import unnamed.ClientThread;

@SuppressLint("ValidFragment")
public class MainActivity extends AppCompatActivity implements
		OnCustomButtonListener,
		AdapterView.OnItemClickListener, Animator.Invalidater, DialogDoneListener
{
	public static ViewPager mViewPager;
	public Thread workerThread = null;

	public StringBuilder logBuilder = new StringBuilder();
	public Thread animatorThread = null;
	public boolean busy = false;
	public HistorySelector hs;
	public ActionMenuItemView menuItemView;
	public DrawerLayout drawerLayout;
	public ListView listView;
	public ArrayList<Parameter> parameterList = new ArrayList<>();
	public ClientThread client = null;
	public Handler mHandler = new Handler();
	public ArrayList<FeedInObject> feedInArray = new ArrayList<>();
	public ArrayList<FeedInObject> dayArray = new ArrayList<>();
	public ArrayList<FeedInObject> monthArray = new ArrayList<>();
	public PackageInfo packageInfo = null;
	public ArrayList<Parameter> parameters = new ArrayList<>();
	public ViewFlipper home_switcher = null;
	public PasswordDialog passwordDialog = null;
	public BatteryCell batteryCell = new BatteryCell();

	@Override
	public void onCustomButtonClick(int id) {
		Log.i("HeiPhoss", "button " + id + " clicked");

		if (id == 12) {
			if (getPasswordLevel() >= 2) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				startActivityForResult(Intent.createChooser(intent, "Select file"), 0);
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(),
								"Access denied", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else if (id == 15) {
			if (getPasswordLevel() >= 2) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				startActivityForResult(Intent.createChooser(intent, "Select file"), 4);
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(),
								"Access denied", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else if (id == 14) {
			synchronizeParameters();
		} else if (id == 13) {
			exportControlFile();
		} else if (id == 17) {
			if(getPasswordLevel() >= 2) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				startActivityForResult(Intent.createChooser(intent, "Select file"), 7);
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(),
								"Access denied", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else if (id == 16) {
			View v = home_switcher.findViewById(R.id.textView12);
			shareLogText((TextView)v);
		} else client.requestAction(id);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("Heiphoss", "!!!! DESTROY !!!!");
		saveSettings();
		if (workerThread != null)
			workerThread.interrupt();
		if (animatorThread != null)
			animatorThread.interrupt();

		try {
			if (iabHelper != null) iabHelper.dispose();
		} catch (Exception e_helper) {
		}
		iabHelper = null;
	}

	@Override
	public void onDone(boolean success, int id) {
		if (success) hs.notifyDataChanged();
		if(success && id == 1) {
			hs.notifyDateChange();
		}

		if (id == 3) {
			passwordDialog = null;
			if(success) {
				if(!isPasswordOk()) {
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(),
									"Wrong password", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					ssm.startFactorySetup();
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(),
									"Correct password", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		} else if (id == 4) {
			idDialog = null;
			if(editor_id != null && !editor_id.equals("")) {
				Parameter par = addParameterToRequestQueue(-1592355425);
				if (!par.getEdit().equals(editor_id)) {
					par.setValue(editor_id);
					par.isUserChanged = true;
				}
			}
		} else if (id == 5) {
			Log.i("Heiphoss", "Add to group...");
			this.notifyDataSetChanged(0);
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		listView.setItemChecked(position, true);
		mViewPager.setCurrentItem(position);
		drawerLayout.closeDrawer(listView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// navigation bar ... you know, that top one with the arrow...
		int nav_bar_id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (nav_bar_id == android.R.id.home) {
			// go back button behavior here
			if(deviceSelectionState == 0) onBackPressed(); // go back
			else if (deviceSelectionState == 1) {
				Log.i("Heiphoss", "setDisplayHomeAsUpEnabled(false) 4");
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				unselectAllDevices();
				supportInvalidateOptionsMenu();
			}
		}

		if (nav_bar_id == R.id.action_setup) {
			if (home_switcher != null) {
				deviceSelectionState = 0;
				unselectAllDevices();
				supportInvalidateOptionsMenu();
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				home_switcher.setDisplayedChild(1);
				menuItemView = findViewById(R.id.action_setup);
				menuItemView.setVisibility(View.GONE);
				ssm.startFactorySetup();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("Heiphoss", "onPause");
		unregisterReceiver(ssm.broadcast_receiver);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		addParameterToRequestQueue(-617780818);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 134: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i ("Heiphoss", "onResume");
		registerReceiver(ssm.broadcast_receiver,
				new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		registerReceiver(ssm.broadcast_receiver,
				new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		ssm.wifiInfo = null;
		home_details = HomeView.HOME_DETAILS.OVERVIEW;
		chooseHomeParameters();
		invalidate();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("setup_state", ssm.setup_state);
		if(hs != null) {
			FeedInView fiv = hs.fiv;
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("Heiphoss", "!!!! START !!!!");

		// Start network client thread

		workerThread = new Thread(client);
		workerThread.start();

		// Start animator
		animatorThread = new Thread(new Animator(this));
		animatorThread.start();

		chooseHomeParameters();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("Heiphoss", "!!!! STOP !!!!");
		if (workerThread != null) {
			Log.i("Heiphoss", "client_thread.interrupt()");
			workerThread.interrupt();
		}


		if (animatorThread != null)
			animatorThread.interrupt();

		if (ssm != null) {
			if(ssm.wifiLock != null) {
				if (ssm.wifiLock.isHeld()) {
					ssm.wifiLock.release();
				}
			}
		}
	}

	public void requestContactsPermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.READ_CONTACTS},
					134);
		}
	}

	public String passwordLevelString() {
		String strings[] = getResources().getStringArray(R.array.password_level_string);
		if(getPasswordLevel() < strings.length) return strings[getPasswordLevel()];
		else return "Wrong psw level";
	}

	public void purchase(String sku) {
		try {
			iabHelper.launchPurchaseFlow(this, sku, 0, purchaseListener, "");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public SetupStateMachine ssm;
	public int deviceSelectionState = 0;

	public GoogleApiClient googleApiClient;
	public DataLogExporter dle = new DataLogExporter(this);
	public IabHelper iabHelper;
	public IdDialog idDialog = null;
	public String importFilePath;
	public String jsonFilePath;
	public String editor_id;

	public final void exportControlFile()
	{
		// Create temp file
		InputStream inStream = getResources().openRawResource(R.raw.control4500);
		try {
			// Get temporary file
			File file = File.createTempFile("export", ".hex", getExternalCacheDir());
			FileOutputStream outStream = new FileOutputStream(file);
			byte buf[] = new byte[1024];
			int len;
			while ((len = inStream.read(buf)) > 0)
				outStream.write(buf, 0, len);
			outStream.close();
			inStream.close();

			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(),
							"Success", Toast.LENGTH_SHORT).show();
				}
			});

			// Intent to share file
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("*/*");
			startActivityForResult(Intent.createChooser(intent, "Share to"), 3);

		} catch (IOException e) {
			e.printStackTrace();
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(),
							"Error: "+e.getLocalizedMessage(),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public final void synchronizeParameters()
	{
		// First clear request queue and queue all parameters
		clearRequestQueue();
		this.autoRefreshEnabled = true;
		lockOrientation();

		addLog(null);
		addLog("Synchronize parameters\n");

		// Wait for syncronization, then write parameters to file
		Thread syncThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Wait until syncronized
				int n_params = queueAllParameters(parameters)-5;
				float seconds = 0;
				int busy_params = 0, last_busy_params = 0;
				do {
					busy_params = 0;
					for (Parameter par : client.parameterQueue) {
						if (par.hash_code != 1705265816 &&
								par.hash_code != -1647761494 &&
								par.hash_code != -546397919 &&
								par.hash_code != 990669395 &&
								par.hash_code != -563546579) {
							try {
								// count parameters which can be written but
								// are not yet synchronized with server
								if (par.isWriteAllowed() && !par.dirty) busy_params++;
							} catch (Exception e_param) {
							}
						}
					}

					if (last_busy_params != busy_params) {
						last_busy_params = busy_params;
						seconds = 0;
					}

					addLog("\r" + (n_params - busy_params) +
							" of " + n_params + " (" +
							String.format("%1.1f s)", seconds));


					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					seconds += 0.1f;
				} while (busy_params != 0 && seconds < 30);

				addLog("\n");

				if (busy_params != 0) {
					addLog("Warning: not all parameters are synchronized:\n");
					for (Parameter par : client.parameterQueue) {
						if (par.hash_code != 1705265816 &&
								par.hash_code != -1647761494 &&
								par.hash_code != -546397919 &&
								par.hash_code != 990669395 &&
								par.hash_code != -563546579) {
							if (par.isWriteAllowed() && !par.dirty) {
								addLog(par.id + "\n");
							}
						}
					}
				}

				File file = null;
				try {
					// Create temporary JSON file
					file = File.createTempFile(
							"export", ".json", getExternalCacheDir());
					FileOutputStream outStream = new FileOutputStream(file);
					OutputStreamWriter writer = new OutputStreamWriter(outStream);

					// Write parameters to file
					addLog("Write parameters\n");
					int count_params = 0;
					JSONStringer jsonStringer = new JSONStringer();
					JSONWriter jsonWriter = jsonStringer.object();
					for (Parameter par : client.parameterQueue) {
						if (par.hash_code != 1705265816 &&
								par.hash_code != -1647761494 &&
								par.hash_code != -546397919 &&
								par.hash_code != 990669395 &&
								par.hash_code != -563546579) {
							if (par.isWriteAllowed()) {
								jsonWriter = jsonWriter.
										key(par.id).
										object().
										key("value");
								switch (par.type)
								{
									case 0:
									case 1:
									case 2:
									case 3:
									case 4:
									case 5:
									case 11:
										jsonWriter = jsonWriter.
												value(par.getIntValue());
										break;
									case 6:
										jsonWriter = jsonWriter.
												value(par.getFloatValue());
										break;
									case 9:
										if (par.hash_code == 348186151)
											jsonWriter = jsonWriter.
													value("????????");
										else
											jsonWriter = jsonWriter.
													value(par.getEdit());
										break;
									case 10:
										jsonWriter = jsonWriter.
												value(par.getBoolean());
										break;
								}

								jsonWriter.endObject();
								count_params++;
								addLog("\r" + count_params);
							}
						}
					}

					writer.write(jsonStringer.endObject().toString());

					writer.flush();
					writer.close();
					addLog(" done\n");
				} catch (IOException e) {
					addLog("I/O exception\n");
					e.printStackTrace();
					file = null;
				}

				clearRequestQueue();
				unlockOrientation();
				setBusy(MainActivity.this, false);

				if (file != null) {
					// Share file
					Uri uri = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.setType("*/*");
					startActivityForResult(
							Intent.createChooser(intent, "Share to"), 2);
				}
			}
		});
		syncThread.start();
	}

	public void removeParameterFromRequestQueue(final Parameter par)
	{
		if(client == null) return;
		client.removeParameter(par);
	}

	public void request_forecast() {
		if(ssm.setup_state >= 1200 && ssm.setup_state < 1300) return;

		int i;
		for (i = 0; i < array_extras.length; i++) {
			Parameter par = getParameterById(array_extras[i].flags);
			if(array_extras[i].enabled &&
			   array_extras[i].selected) {
				addParameterToRequestQueue(par);
				if(array_extras[i].flags == -546397919) {
					addParameterToRequestQueue(-257934816);
					addParameterToRequestQueue(1270937972);
				}
			} else {
				removeParameterFromRequestQueue(par);
				if(array_extras[i].flags == -546397919) {
					removeParameterFromRequestQueue(-257934816);
					removeParameterFromRequestQueue(1270937972);
				}
			}
		}
	}

	public int packChars(int length, char value[]) {
		int hex = 0;
		if(value == null) return 0;
		if(length > value.length) return 0;
		for(int i=0; i<length; i++) {
			hex = (hex << 8) | (int) value[i];
		}
		return hex;
	}

	public void saveDataLog() {
		if(home_switcher != null) {
			clearRequestQueue();
			ssm.setup_state = dle.state;
			home_switcher.setDisplayedChild(3);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	public void saveDataLogRAM() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			// Get temporary file
			File file = File.createTempFile("datalog", ".txt", getExternalCacheDir());
			FileOutputStream outStream = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(outStream);

			// Header
			writer.write("Date");
			for (int i = 0; i < array_5min_select.length; i++) {
				if (array_5min_select[i].selected) {
					switch (hs.fiv.feed_view) {
						case 0:
							if ((array_5min_select[i].value & (1 << 5)) == 0) continue;
							break;
						case 1:
						case 2:
							if ((array_5min_select[i].value & (1 << 6)) == 0) continue;
							break;
						case 3:
							if ((array_5min_select[i].value & (1 << 7)) == 0) continue;
							break;
						case 4:
							if ((array_5min_select[i].value & (1 << 8)) == 0) continue;
							break;
					}
					writer.write("," + array_5min_select[i].label);
				}
			}
			writer.write("\n");

			switch (hs.fiv.feed_view) {
				case 0:
					for (int i = feedInArray.size() - 1; i >= 0; i--) {
						FeedInObject obj = feedInArray.get(i);

						// Date
						writer.write(sdf.format(new Date(obj.timestamp * 1000L)));

						// Data
						for (int j = 0; j < obj.values.length; j++) {
							if (array_5min_select[j].selected &&
									(array_5min_select[j].value & (1 << 5)) != 0) {
								String value = String.valueOf(
										hs.fiv.combData(obj, j)).
										replace(",",".");
								writer.write("," + value);
							}
						}
						writer.write("\r\n");
					}
					break;
				case 1:
				case 2:
					for (int i = dayArray.size() - 1; i >= 0; i--) {
						FeedInObject obj = dayArray.get(i);

						// Date
						writer.write(sdf.format(new Date(obj.timestamp * 1000L)));

						// Data
						for (int j = 0; j < obj.values.length; j++) {
							if (array_5min_select[j].selected &&
									(array_5min_select[j].value & (1 << 6)) != 0) {
								String value = String.valueOf(
										hs.fiv.combData(obj, j)).
										replace(",",".");
								writer.write("," + value);
							}
						}
						writer.write("\r\n");
					}
					break;
				case 3:
					for (int i = monthArray.size() - 1; i >= 0; i--) {
						FeedInObject obj = monthArray.get(i);

						// Date
						writer.write(sdf.format(new Date(obj.timestamp * 1000L)));

						// Data
						for (int j = 0; j < obj.values.length; j++) {
							if (array_5min_select[j].selected &&
									(array_5min_select[j].value & (1 << 7)) != 0) {
								String value = String.valueOf(
										hs.fiv.combData(obj, j)).
										replace(",",".");
								writer.write("," + value);
							}
						}
						writer.write("\r\n");
					}
					break;
				case 4:
					for (int i = yearArray.size() - 1; i >= 0; i--) {
						FeedInObject obj = yearArray.get(i);

						// Date
						writer.write(sdf.format(new Date(obj.timestamp * 1000L)));

						// Data
						for (int j = 0; j < obj.values.length; j++) {
							if (array_5min_select[j].selected &&
									(array_5min_select[j].value & (1 << 8)) != 0) {
								String value = String.valueOf(
										hs.fiv.combData(obj, j)).
										replace(",",".");
								writer.write("," + value);
							}
						}
						writer.write("\r\n");
					}
					break;
			}

			writer.close();

			// Share file
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("*/*");
			startActivityForResult(Intent.createChooser(intent, "Share to"), 5);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void scanQR() {
		new IntentIntegrator(this).initiateScan();
	}

	public ArrayList<FeedInObject> yearArray = new ArrayList<>();

	public boolean autoRefreshEnabled = false;

	public HomeView.HOME_DETAILS home_details = HomeView.HOME_DETAILS.OVERVIEW;



}
