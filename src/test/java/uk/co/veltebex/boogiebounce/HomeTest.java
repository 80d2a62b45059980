package uk.co.veltebex.boogiebounce;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    @Test
    public void homeScreenShowsRoutinesAndProfile() throws Exception {
        int user = signUp("sam@example.com");
        subscribe(user, "allaccess_lowered", 30);
        server.addRoutine(4, "Fitness", "Warm up", "10:00", "warmup");
        storeSession(user, "sam@example.com", "01/01/2099", "1");
        prefs().edit().putString("FirebaseToken", "fcm-1").putString("FirebaseTokenStatus", "updated").commit();
        LoggedInActivity home = open(new Intent(app, LoggedInActivity.class));
        settle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals("fcm-1", server.firebaseToken(user));
        RecyclerView carousels = home.findViewById(R.id.carouselsRecVw);
        idleUntil(() -> carousels.getAdapter().getItemCount() == 1);
        System.out.println(visibleText(home.getWindow().getDecorView()));
        BottomNavigationView nav = home.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_profile);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView name = home.findViewById(R.id.profileUserName);
        assertEquals("Sam Jones", name.getText().toString());
        Menu menu = shadowOf(home).getOptionsMenu();
        assertEquals("Version: 2.4.0.05", menu.findItem(R.id.aboutMnuItm).getTitle().toString());
    }
}
