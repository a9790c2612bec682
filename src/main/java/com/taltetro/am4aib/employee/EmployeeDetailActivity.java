/*
 * Shows one employee's profile and finance details and lets the user replace their profile
 * picture. onCreate binds the views, builds a two-tab bottom bar that swaps the profile and
 * finance containers, wires the picture clicks, and then starts TaskGetEmployee. That task
 * registers a one-time Firebase Realtime Database read, and its callback fills the views through
 * populateData on the main thread. A picked image is kept in profileBitmap and handed to
 * uploadImage, which compresses it and writes it to Firebase Storage under the signed-in user's
 * uid. The views must be bound before the read starts, because the callback writes to them.
 */
package com.taltetro.am4aib.employee;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Finance;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.PictureUtil;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EmployeeDetailActivity extends AppCompatActivity implements View.OnClickListener {

	Toolbar				mToolbar;

	String				mEmployeeId;

	AppUser				mAppUser;
	Employee			mEmployee;
	private ImageView	profilePicture;
	private TextView	name;
	private TextView	phoneNumber;
	private TextView	desc;
	private TextView	emailId;
	private TextView	supervisor;
	private TextView	aadharNumber;
	private TextView	panNumber;
	private TextView	salaryAmount;
	private TextView	overTimeAmount;
	private TextView	taAmount;
	private TextView	daAmount;
	private TextView	mobileBillAmount;
	private TextView	numLeaves;
	private TextView	fuelPayPerKm;
	private LinearLayout profileContainer, financeContainer;

	/**
	 * These are static, so each new instance of this activity overwrites them with its own views,
	 * and they keep pointing at the last created instance's views after it is gone.
	 */
	public static TextView	startDateText, endDateText;

	/**
	 * These are assigned only when the loaded finance record carries the matching date; otherwise
	 * they keep whatever value an earlier instance left.
	 */
	public static Date	startDate, endDate;
	public static LinearLayout startDateContainer, endDateContainer;

	private TextView	accessCode;
	private TextView	employeeCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_employee_profile);
		setupToolbar();
		// The launching intent must carry extras, because getExtras() is dereferenced directly.
		mEmployeeId = getIntent().getExtras().getString("employeeId");
		mAppUser = AMApp.getAppUser();

		profilePicture = findViewById(R.id.profilePicture);
		name = findViewById(R.id.name);
		phoneNumber = findViewById(R.id.phoneNumber);
		salaryAmount = findViewById(R.id.salaryAmount);
		numLeaves = findViewById(R.id.numLeaves);
		desc = findViewById(R.id.desc);

		startDateText = findViewById(R.id.startDate);
		endDateText = findViewById(R.id.endDate);
		startDateContainer = findViewById(R.id.startDateContainer);
		endDateContainer = findViewById(R.id.endDateContainer);

		accessCode = findViewById(R.id.accessCode);
		employeeCode = findViewById(R.id.employeeCode);
		emailId = findViewById(R.id.emailId);
		aadharNumber = findViewById(R.id.aadharNumber);
		panNumber = findViewById(R.id.panNumber);
		supervisor = findViewById(R.id.isSupervisor);
		overTimeAmount = findViewById(R.id.hourlyOverTimeAmount);
		taAmount = findViewById(R.id.taAmount);
		daAmount = findViewById(R.id.daAmount);
		mobileBillAmount = findViewById(R.id.mobileBillAmount);
		fuelPayPerKm = findViewById(R.id.fuelExpensePerKm);

		profileContainer = findViewById(R.id.profileContainer);
		financeContainer = findViewById(R.id.financeContainer);

		// The picture is set before any employee data arrives; populateData does not touch it.
		PictureUtil.setAppUserPicture(profilePicture);
		setupBottom();
		setupListeners();
		GAUtil.trackScreen(EmployeeDetailActivity.this, "EmpProfile");
		// This is started last so that every view field above is assigned before the database
		// callback can call populateData.
		new TaskGetEmployee().execute();
	}

	public void setupToolbar() {
		mToolbar = findViewById(R.id.app_bar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("My Profile");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onClick(View view) {
		// The picture itself and the separate upload button both open the same picker.
		if (view.getId() == R.id.profilePicture || view.getId() == R.id.uploadButton) {
			// The picker offers the gallery and the camera as sources, with a maximum size of 500
			// passed to the picker.
			PickSetup setup = new PickSetup().setMaxSize((500)).setPickTypes(EPickType.GALLERY, EPickType.CAMERA).setGalleryIcon(R.mipmap.gallery_colored).setCameraIcon(R.mipmap.camera_colored);
			PickImageDialog.build(setup)
					.setOnPickResult(new IPickResult() {
						@Override
						public void onPickResult(PickResult r) {
							if (r.getError() == null) {
								// Clearing the URI first drops any image previously set by URI, so
								// the bitmap set next is what the view shows.
								profilePicture.setImageURI(null);
								profilePicture.setImageBitmap(r.getBitmap());
								profileBitmap = r.getBitmap();
								// A failed pick or a null bitmap leaves the stored picture
								// untouched and starts no upload.
								if (profileBitmap != null)
									uploadImage();
							}

						}
					}).show(getSupportFragmentManager());
		}

	}

	/**
	 * This holds the most recently picked bitmap, and uploadImage reads it, so it must be set and
	 * non-null before uploadImage runs.
	 */
	Bitmap	profileBitmap;

	public void setupListeners() {
		profilePicture.setOnClickListener(this);
		findViewById(R.id.uploadButton).setOnClickListener(this);
	}

	/**
	 * doInBackground only registers the listener and returns at once; the data itself arrives
	 * later through the listener.
	 */
	public class TaskGetEmployee extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			mAppUser = AMApp.getAppUser();
			if (mAppUser == null)
				return null;
			// The record is located from the signed-in app user's employer id and employee id,
			// giving a path of the form AppUser/<employerId>/Employees/<employeeId>.
			String employeeRefrence = "AppUser/" + mAppUser.getEmployerId() + "/Employees/" + mAppUser.getEmployeeId();
			// A single-value listener reads the record once, so later changes to it are not
			// reflected on this screen.
			FirebaseDatabase.getInstance().getReference(employeeRefrence).addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot snapshot) {
					mEmployee = snapshot.getValue(Employee.class);
					// No record stored at the path: the views keep their layout defaults.
					if (mEmployee == null)
						return;
					// The database key is not part of the stored value, so it is copied onto the
					// object by hand.
					mEmployee.setEmployeeId(snapshot.getKey());
					populateData();
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
					Log.e("Employee Detail", "Error while fetching Data");
				}

			});
			return null;
		}
	}

	/**
	 * mEmployee must be non-null, and the method must run on the main thread because it writes to
	 * views. The onDataChange callback meets both conditions.
	 */
	public void populateData() {
		name.setText(mEmployee.getName());
		// StringUtils.isNotEmpty is false for both null and "", so a missing or blank field shows
		// "NA".
		if (StringUtils.isNotEmpty(mEmployee.getPhoneNumber()))
			phoneNumber.setText(mEmployee.getPhoneNumber());
		else
			phoneNumber.setText("NA");

		if (StringUtils.isNotEmpty(mEmployee.getEmployeeCode()))
			employeeCode.setText(String.valueOf(mEmployee.getEmployeeCode()));
		else
			employeeCode.setText("NA");
		if (StringUtils.isNotEmpty(mEmployee.getWorkDesc()))
			desc.setText(mEmployee.getWorkDesc());
		else
			desc.setText("NA");
		if (StringUtils.isNotEmpty(mEmployee.getPanNumber()))
			panNumber.setText(String.valueOf(mEmployee.getPanNumber()));
		else
			panNumber.setText("NA");
		if (StringUtils.isNotEmpty(mEmployee.getAadharNumber()))
			aadharNumber.setText(String.valueOf(mEmployee.getAadharNumber()));
		else
			aadharNumber.setText("NA");
		if (StringUtils.isNotEmpty(mEmployee.getEmailId()))
			emailId.setText(mEmployee.getEmailId());
		else
			emailId.setText("NA");
		// A false or unset flag shows "No".
		supervisor.setText(mEmployee.isSupervisor() ? "Yes" : "No");

		TextView salaryMode = findViewById(R.id.salaryMode);

		accessCode.setText(mEmployee.getAccessCode()); // read only.

		// Substituting an empty Finance lets every check below run on an object instead of failing
		// on null.
		Finance finance = mEmployee.getFinance();
		if (finance == null)
			finance = new Finance();
		// The pattern gives a two-digit day, a short month name and a four-digit year, separated
		// by hyphens.
		SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");

		// The stored date is passed to new Date(...) and to format directly, which only works if
		// it is epoch milliseconds; DateFormat.format accepts a Number as milliseconds.
		if (finance.getStartDate() != null) {
			startDate = new Date(finance.getStartDate());
			startDateText.setText(format.format(finance.getStartDate()));
		} else {
			startDateText.setText("NA");
		}
		if (finance.getEndDate() != null) {
			endDate = new Date(finance.getEndDate());
			endDateText.setText(format.format(finance.getEndDate()));
		} else {
			endDateText.setText("NA");
		}

		if (StringUtils.isNotEmpty(finance.getSalaryAmount()))
			salaryAmount.setText(String.valueOf(finance.getSalaryAmount()));
		else
			salaryAmount.setText("NA");
		// StringUtils.equals is null-safe: "D" gives Daily, "M" gives Monthly, and any other
		// value, including null, gives NA.
		if (StringUtils.equals(finance.getSalaryMode(), "D")) {
			salaryMode.setText("Daily");
		} else if (StringUtils.equals(finance.getSalaryMode(), "M")) {
			salaryMode.setText("Monthly");
		} else
			salaryMode.setText("NA");

		if (StringUtils.isNotEmpty(finance.getHourlyOverTimeAmount()))
			overTimeAmount.setText(finance.getHourlyOverTimeAmount());
		else
			overTimeAmount.setText("NA");
		if (StringUtils.isNotEmpty(finance.getMonthlyTA()))
			taAmount.setText(finance.getMonthlyTA());
		else
			taAmount.setText("NA");
		if (StringUtils.isNotEmpty(finance.getMonthlyDA()))
			daAmount.setText(finance.getMonthlyDA());
		else
			daAmount.setText("NA");
		if (StringUtils.isNotEmpty(finance.getMonthlyMobileAllowance()))
			mobileBillAmount.setText(finance.getMonthlyMobileAllowance());
		else
			mobileBillAmount.setText("NA");
		if (StringUtils.isNotEmpty(finance.getNumLeaves()))
			numLeaves.setText(finance.getNumLeaves());
		else
			numLeaves.setText("NA");
		// Unlike the other fields, a missing fuel rate falls back to "0.00" rather than "NA". Both
		// branches append the currency, so a rate of 5 shows as "5 " followed by the currency.
		if (StringUtils.isNotEmpty(finance.getFuelExpensePerKmAmount()))
			fuelPayPerKm.setText(finance.getFuelExpensePerKmAmount() + " " + CurrencyUtil.getCurrency(this));
		else
			fuelPayPerKm.setText("0.00" + " " + CurrencyUtil.getCurrency(this));

	}

	public void setupBottom() {
		// Find the bottom navigation
		AHBottomNavigation bottomNavigation = findViewById(R.id.bottom_navigation);
		// Create items
		AHBottomNavigationItem item1 = new AHBottomNavigationItem("General", R.mipmap.ic_worker_white_48dp, R.color.colorLGray);
		AHBottomNavigationItem item2 = new AHBottomNavigationItem("Finance", R.mipmap.ic_account_card_details_white_48dp, R.color.colorLGray);

		// Add items
		bottomNavigation.addItem(item1);
		bottomNavigation.addItem(item2);
		bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
		// Tab 0 is selected first, which matches a layout where the profile container starts
		// visible.
		bottomNavigation.setCurrentItem(0);

		bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
			@Override
			public boolean onTabSelected(int position, boolean wasSelected) {
				// Position 0 is the "General" item and position 1 is the "Finance" item, in the
				// order they were added; wasSelected is ignored, so reselecting a tab applies the
				// same visibility again.
				switch (position) {
				case 0:
					profileContainer.setVisibility(View.VISIBLE);
					financeContainer.setVisibility(View.GONE);
					break;

				case 1:
					profileContainer.setVisibility(View.GONE);
					financeContainer.setVisibility(View.VISIBLE);
					GAUtil.trackScreen(EmployeeDetailActivity.this, "EmpFinance");
					break;
				}

				return true;
			}
		});

	}

	public void uploadImage() {
		GAUtil.trackScreen(EmployeeDetailActivity.this, "EmployeeUpdateProfilePic");
		// Points to the root reference
		StorageReference storageRef = FirebaseStorage.getInstance().getReference();
		// The object name depends only on the uid, so each upload replaces the user's previous
		// picture at the same path.
		StorageReference imagesRef = storageRef.child("profileImages/" + mAppUser.getUid() + ".jpg");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The bitmap is encoded as JPEG at quality 70, held in memory, and sent as one byte array.
		profileBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
		byte[] data = baos.toByteArray();
		UploadTask uploadTask = imagesRef.putBytes(data);
		// register observers to listen for when the upload is done or if it fails
		uploadTask.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception exception) {

			}
		}).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
			@Override
			public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
				// The confirmation text is passed only after Storage reports that the upload
				// succeeded.
				L.T(EmployeeDetailActivity.this, "Image Updated Successfully");
			}
		});

	}

}
