/*
 * Same error screen as HandleErrorActivity, as a separately registered activity class.
 */
package ac.mm.android.activity;

public class TcpHandleErrorActivity extends HandleErrorActivity {
}
