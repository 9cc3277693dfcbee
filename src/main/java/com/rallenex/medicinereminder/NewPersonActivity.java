/*
 * Lets the user create a person or edit an existing one, entering a name and optionally a picture
 * picked from the device gallery. onCreate picks the mode from the "id" extra: when a stored
 * person is found, it fills the form and keeps that record in the person field; otherwise the
 * field stays null and saving inserts a new row. The image view's tag carries the picture state
 * between the listeners, onActivityResult and the save handler. "changed" means it shows a real
 * picture that will be saved as PNG bytes, and "default" means the placeholder. Saving returns
 * RESULT_OK and closes the screen.
 */
package com.rallenex.medicinereminder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.rallenex.medicinereminder.entity.Person;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;

public class NewPersonActivity extends AppCompatActivity {


    /**
     * Request code passed to startActivityForResult for the gallery pick and matched again in
     * onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult handles only this
     * value and hands any other to the superclass.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    private ImageView ibPicture;
    private Button btnClearPicture;
    /**
     * The stored person being edited, or null when creating one; the save handler uses it only for
     * its id and its existing picture.
     */
    private Person person;

    /**
     * Opened around each read or write and closed right after, both in onCreate and in the save
     * handler.
     */
    private MedicineOpenHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_person);

        ibPicture = (ImageView) findViewById(R.id.ibPicture);

        btnClearPicture = (Button) findViewById(R.id.btnClearPicture);

        db = new MedicineOpenHelper(this, null, null, Util.getDatabaseVersion());

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // With no extras, or an id of -1, the screen stays in create mode. A missing "id" key
            // in non-empty extras reads as 0, so a lookup by id 0 still runs.
            int personCode = extras.getInt("id");

            if (personCode != -1) {
                // Opens the database before the lookup; it is closed again below whether or not a
                // person was found.
                db.getWritableDatabase();
                try {
                    // A ParseException is only printed, leaving person null, so the form stays
                    // empty and saving inserts a new record.
                    person = db.getPersonById(personCode);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (person != null) {
                    EditText etName = (EditText) findViewById(R.id.etName);
                    etName.setText(person.getName());
                    if (person.getPicture() != null) {
                        byte[] imgByte = person.getPicture();
                        Bitmap bmp = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
                        ibPicture.setImageBitmap(bmp);
                        btnClearPicture.setText(getApplicationContext().getResources().getText(R.string.remove));
                        // Tagging the loaded picture "changed" makes the save handler re-encode it
                        // from the view and makes the side button act as Remove.
                        ibPicture.setTag("changed");
                    }
                }

                db.close();
            }
        }

        ibPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the gallery if read access to storage is granted; otherwise it asks for a
                // permission, and the user must tap again after granting it.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {

                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                } else {
                    ActivityCompat.requestPermissions(NewPersonActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);
                }
            }
        });

        btnClearPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles. With a picture shown, it resets to the placeholder and
                // clears the edited person's stored picture, so the save handler finds no picture
                // to keep and saves the record without one. With the placeholder shown, it opens
                // the gallery like tapping the picture.
                if (ibPicture.getTag() == "changed") {
                    ibPicture.setImageResource(R.drawable.ic_avatar_picture);
                    ibPicture.setTag("default");
                    if (person != null) {
                        person.setPicture(null);
                    }
                    btnClearPicture.setText(getApplicationContext().getResources().getText(R.string.change));
                } else {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        // The tag is set to "default" before picking, so if the pick is cancelled
                        // the save still treats the view as holding no picture.
                        ibPicture.setTag("default");
                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, RESULT_LOAD_IMAGE);
                    } else {
                        ActivityCompat.requestPermissions(NewPersonActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);
                    }
                }
            }
        });

        ImageView btnNPCancel = (ImageView) findViewById(R.id.buttonNPCancel);

        btnNPCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageView btnNPOK = (ImageView) findViewById(R.id.buttonNPOK);

        btnNPOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EditText etName = (EditText) findViewById(R.id.etName);

                // An empty name is rejected with a toast and the screen stays open; a name made
                // only of spaces passes this check.
                if (etName.getText().toString().equals("")) {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.enter_contact_name,
                            Toast.LENGTH_SHORT);
                    toast.show();
                } else {

                    db.getWritableDatabase();

                    if (person == null) {
                        // This local Person shadows the field, which therefore stays null; the new
                        // object gets no id, and addPerson stores it as a new row.
                        Person person = new Person();

                        person.setName(etName.getText().toString());

                        if (ibPicture.getTag().equals("changed")) {
                            // The drawable is taken to be a BitmapDrawable, as set by
                            // setImageBitmap in onCreate or onActivityResult.
                            Bitmap bmp = ((BitmapDrawable) ibPicture.getDrawable()).getBitmap();
                            if (bmp != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality of 100 has no effect; these
                                // bytes are what gets stored as the picture.
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                byte[] byteArray = stream.toByteArray();
                                person.setPicture(byteArray);
                            }
                        }

                        db.addPerson(person);

                        db.close();
                    } else {
                        // A fresh Person carries the edited id, the new name and whatever picture
                        // the branches below resolve; if neither branch runs, no picture is set on
                        // it.
                        Person person = new Person();

                        person.setId(NewPersonActivity.this.person.getId());
                        person.setName(etName.getText().toString());


                        // Both halves require the "changed" tag, so any shown picture, newly
                        // picked or the one loaded in onCreate, is re-encoded from the view; the
                        // stored picture alone never selects this branch.
                        if ((NewPersonActivity.this.person.getPicture() == null && ibPicture.getTag().equals("changed")) ||
                                (NewPersonActivity.this.person.getPicture() != null && ibPicture.getTag().equals("changed"))) {
                            //Picture changed, load new from image view
                            Bitmap bmp = ((BitmapDrawable) ibPicture.getDrawable()).getBitmap();
                            if (bmp != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                byte[] byteArray = stream.toByteArray();
                                person.setPicture(byteArray);
                            }
                        } else if (NewPersonActivity.this.person.getPicture() != null && !ibPicture.getTag().equals("changed")) {
                            //If there already is one and not touched set again on person
                            person.setPicture(NewPersonActivity.this.person.getPicture());
                        }

                        db.updatePerson(person);

                        db.close();
                    }

                    Intent returnIntent = new Intent();
                    // The caller receives RESULT_OK together with an "update" extra.
                    returnIntent.putExtra("update", "update");
                    setResult(Activity.RESULT_OK, returnIntent);

                    finish();
                }
            }
        });
    }

    /**
     * Resolves the picked image to a file path through the MediaStore DATA column and loads it
     * through Util.BitmapLoader. It then straightens the image from its EXIF orientation and shows
     * it tagged "changed". Cancelled picks, other request codes and a null cursor leave the view
     * untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            if (cursor != null) {
                // Only the first row is read, since the query targets the single picked item.
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                // The 128 by 128 bounds are what Util.BitmapLoader is given; the bitmap it returns
                // is what later gets saved as PNG.
                Bitmap original = Util.BitmapLoader.loadBitmap(picturePath, 128, 128);

                try {
                    ExifInterface exif = new ExifInterface(picturePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    Matrix matrix = new Matrix();

                    // Only the three rotation tags are handled; for example ORIENTATION_ROTATE_90
                    // adds a 90 degree rotation, while normal or mirrored values leave the matrix
                    // as identity.
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        matrix.postRotate(90);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        matrix.postRotate(180);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        matrix.postRotate(270);
                    }
                    // Redraws the bitmap through the matrix with filtering; for 90 or 270 degrees
                    // the width and height swap, so a 128 by 96 image becomes 96 by 128.
                    original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true); // rotating bitmap
                } catch (Exception e) {

                }

                // If reading EXIF or rotating throws, the exception is swallowed and the unrotated
                // bitmap is shown.
                ibPicture.setImageBitmap(original);
                ibPicture.setTag("changed");

                btnClearPicture.setText(getApplicationContext().getResources().getText(R.string.remove));
            }
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The title is set on every resume, before the superclass call.
     */
    @Override
    public void onResume() {
        setTitle(getApplicationContext().getResources().getString(R.string.people));
        super.onResume();
    }

    /**
     * Handles only its own request code. Each granted permission shows a toast asking the user to
     * try again, because the gallery is not reopened automatically; a denial is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.try_now,
                                Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Log.d("Permissions", "Permission Denied: " + permissions[i]);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
