/*
 * Gathers static helpers that adapt Android, Jackson, org.json, OkHttp and Okio types for the rest
 * of the program: location distance, typed reads of JSON fields, lifecycle-guarded dialog and
 * fragment operations, IP-literal and host canonicalization, Okio stream adapters, notification
 * setup and a suspending cookie load. The helpers mostly stand alone. The shared paths are these:
 * the Jackson readers all filter through getJsonValueNode, the dialog helpers locate their host
 * through findActivity, and canonicalizeHost relies on parseInetAddress for any host containing a
 * colon. Checked exceptions from Jackson, org.json and InetAddress pass through rethrowUnchecked,
 * so they leave undeclared and unwrapped. The only outside state touched is read from AppConfig
 * and the monitor of CookieManagerProvider.
 */
package app.extensions;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.psu.pennstatego.R;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.SafeContinuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.properties.ReadWriteProperty;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import app.extensions.biometric.BiometricChallenge;
import app.extensions.biometric.BiometricPromptArgs;
import app.extensions.config.AppConfig;
import app.cookies.CookieManagerProvider;
import app.extensions.cookies.CookieCallback;
import app.extensions.cookies.LoadCookiesTask;
import app.extensions.delegates.listeners.ScrollPositionListener;
import app.observable.ObservableProperty;
import app.dialog.SplashViewModel;
import app.ui.Action;
import app.ui.Outcome;
import app.ui.Status;
import app.ui.StringListType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.IDN;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.internal.Util;
import okhttp3.internal.concurrent.Task;
import okhttp3.internal.concurrent.TaskQueue;
import okhttp3.internal.concurrent.TaskRunner;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.SegmentedByteString;
import okio.Sink;
import okio.Source;

import org.json.JSONObject;

/**
 * Holds no fields and only static methods, so every helper's state lives in its arguments or in
 * the singletons it reads.
 */
public final class ExtensionsKt {
    /**
     * Delegates to Location.distanceBetween, which writes the distance in meters to the first
     * slot; the three-slot array also receives the initial and final bearings, and only the
     * distance is returned.
     */
    public static final float distanceMeters(Location location, double otherLat, double otherLng) {
        float[] results = new float[3];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), otherLat, otherLng, results);
        return results[0];
    }

    /**
     * Returns null when the field is absent, JSON null, an object or an array. Otherwise Jackson's
     * asLong conversion applies, so a numeric string such as "12" yields 12, a boolean yields 1 or
     * 0, and text that is not a number yields 0 rather than null.
     */
    public static final Long getJsonLong(JsonNode node, String fieldName) {
        JsonNode jsonNode = getJsonValueNode(node, fieldName);
        if (jsonNode == null) {
            return null;
        }
        return Long.valueOf(jsonNode.asLong());
    }

    public static final Double getJsonDouble(JsonNode node, String fieldName) {
        JsonNode jsonNode = getJsonValueNode(node, fieldName);
        if (jsonNode == null) {
            return null;
        }
        return Double.valueOf(jsonNode.asDouble());
    }

    /**
     * Reads through getJsonDouble and narrows the result, so digits beyond a float's precision are
     * lost and magnitudes past the float range become infinity.
     */
    public static final Float getJsonFloat(JsonNode node, String fieldName) {
        Double value = getJsonDouble(node, fieldName);
        if (value == null) {
            return null;
        }
        return Float.valueOf((float) value.doubleValue());
    }

    /**
     * Any scalar is rendered as text, so the number 5 gives "5". Surrounding whitespace is
     * trimmed, which turns "  abc " into "abc" and a blank string into "".
     */
    public static final String getJsonText(JsonNode node, String fieldName) {
        JsonNode jsonNode = getJsonValueNode(node, fieldName);
        if (jsonNode == null) {
            return null;
        }
        String asText = jsonNode.asText();
        if (asText == null) {
            return null;
        }
        return StringsKt.trim(asText).toString();
    }

    /**
     * Acts as the shared filter for the typed readers. It yields a node only for a present scalar
     * value, never for a missing field, an explicit JSON null, an object or an array; the isNull
     * test is needed because a null node alone would otherwise pass.
     */
    public static final JsonNode getJsonValueNode(JsonNode node, String fieldName) {
        JsonNode jsonNode = node.get(fieldName);
        if (jsonNode == null || jsonNode.isNull() || !jsonNode.isValueNode()) {
            return null;
        }
        return jsonNode;
    }

    /**
     * Renders nanoseconds right-aligned in six characters, picking seconds, milliseconds or
     * microseconds and rounding half away from zero. Thresholds sit half a unit below each
     * boundary, so a value that would round up to 1000 moves to the next unit: 999_499 gives
     * (999_499 + 500) / 1000 = 999 µs, while 999_500 gives (999_500 + 500_000) / 1_000_000 = 1,
     * printed as "  1 ms". Negative values subtract the half unit instead, so -1_500_000 becomes
     * -2 ms. The seconds suffix carries a trailing space, so all units take three characters.
     */
    public static final String formatDuration(long durationNanos) {
        return String.format("%6s", durationNanos <= -999500000 ? (durationNanos - 500000000) / 1000000000 + " s " : durationNanos <= -999500 ? (durationNanos - 500000) / 1000000 + " ms" : durationNanos <= 0 ? (durationNanos - 500) / 1000 + " µs" : durationNanos < 999500 ? (durationNanos + 500) / 1000 + " µs" : durationNanos < 999500000 ? (durationNanos + 500000) / 1000000 + " ms" : (durationNanos + 500000000) / 1000000000 + " s ");
    }

    /**
     * A Dialog takes the lifecycle-checked path in dismissSafely, while any other DialogInterface
     * is dismissed directly. True means dismiss returned without an IllegalStateException; other
     * exception types still propagate.
     */
    public static final boolean dismissInterfaceSafely(DialogInterface dialogInterface) {
        if (dialogInterface instanceof Dialog) {
            return dismissSafely((Dialog) dialogInterface);
        }
        try {
            dialogInterface.dismiss();
            return true;
        } catch (IllegalStateException exception) {
            Log.w("DialogExtensions", "Error dismissing dialog", exception);
            return false;
        }
    }

    /**
     * Refuses to show, returning false, when the owning AppCompatActivity is finishing or
     * destroyed. When findActivity finds no activity, the dialog is shown anyway. An
     * IllegalStateException from show is logged and reported as false, while other exceptions
     * propagate.
     */
    public static final boolean showSafely(Dialog dialog) {
        Context context = dialog.getContext();
        Activity activity = findActivity(context);
        // Each test compares against Boolean.TRUE, so a missing activity yields null and counts as
        // neither finishing nor destroyed.
        if (Objects.equals(activity == null ? null : Boolean.valueOf(activity.isFinishing()), Boolean.TRUE) || Objects.equals(activity != null ? Boolean.valueOf(activity.isDestroyed()) : null, Boolean.TRUE)) {
            return false;
        }
        try {
            dialog.show();
            return true;
        } catch (IllegalStateException exception) {
            Log.w("DialogExtensions", "Error dismissing dialog", exception);
            return false;
        }
    }

    /**
     * Applies the same activity guards as showSafely, plus a check that the dialog is currently
     * showing, so dismissing a hidden dialog returns false without calling dismiss.
     */
    public static final boolean dismissSafely(Dialog dialog) {
        Context context = dialog.getContext();
        Activity activity = findActivity(context);
        if (!dialog.isShowing() || Objects.equals(activity == null ? null : Boolean.valueOf(activity.isFinishing()), Boolean.TRUE) || Objects.equals(activity != null ? Boolean.valueOf(activity.isDestroyed()) : null, Boolean.TRUE)) {
            return false;
        }
        try {
            dialog.dismiss();
            return true;
        } catch (IllegalStateException exception) {
            Log.w("DialogExtensions", "Error dismissing dialog", exception);
            return false;
        }
    }

    /**
     * Follows base contexts down through ContextThemeWrapper layers until it reaches an
     * AppCompatActivity. It stops with null at the first context that is neither of those. A plain
     * Activity that is not an AppCompatActivity, a context wrapped in a ContextWrapper that is not
     * a theme wrapper, and a null context therefore all give null.
     */
    public static final AppCompatActivity findActivity(Context context) {
        AppCompatActivity activity;
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
        } else {
            activity = null;
        }
        if (activity != null) {
            return activity;
        }
        ContextThemeWrapper contextThemeWrapper;
        if (context instanceof ContextThemeWrapper) {
            contextThemeWrapper = (ContextThemeWrapper) context;
        } else {
            contextThemeWrapper = null;
        }
        if (contextThemeWrapper == null) {
            return null;
        }
        Context baseContext = contextThemeWrapper.getBaseContext();
        return findActivity(baseContext);
    }

    /**
     * Formats the application name from AppConfig into the title resource and reads the negative
     * button label from a second resource. The remaining three constructor arguments are passed as
     * true, null and null.
     */
    public static final BiometricPromptArgs buildBiometricPromptArgs(Context context) {
        String title = context.getString(R.string.biometric_challenge_authentication_title_format, AppConfig.getApplicationName());
        String negativeButtonText = context.getString(R.string.biometric_challenge_authentication_negative_button);
        return new BiometricPromptArgs(title, negativeButtonText, true, null, null);
    }

    /**
     * True only for a Failure whose reason is CHALLENGE_DECLINED. A success result yields a null
     * reason and any other failure has a different constant, so both give false.
     */
    public static final boolean isChallengeDeclined(BiometricChallenge.Result result) {
        BiometricChallenge.Result.Failure failure = result instanceof BiometricChallenge.Result.Failure ? (BiometricChallenge.Result.Failure) result : null;
        return (failure == null ? null : failure.reason) == BiometricChallenge.Result.Failure.Reason.CHALLENGE_DECLINED;
    }

    /**
     * Ready commits with commitAllowingStateLoss, which tolerates an already saved instance state.
     * Loading uses commit, which throws IllegalStateException after state is saved; that exception
     * is logged and turned into null. A successful call returns FragmentTransaction's identifier:
     * the back-stack entry id, or a negative number when the transaction was not added to the back
     * stack.
     */
    public static final Integer commitWithArgs(FragmentTransaction transaction, Status args) {
        int id;
        try {
            if (args instanceof Status.Ready) {
                id = transaction.commitAllowingStateLoss();
            } else if (args instanceof Status.Loading) {
                id = transaction.commit();
            } else {
                // Reached only by a Status subtype other than Ready or Loading. This exception is
                // not an IllegalStateException, so it escapes the catch below.
                throw new NoWhenBranchMatchedException();
            }
            return Integer.valueOf(id);
        } catch (IllegalStateException exception) {
            Log.w("FragmentExtensions", "Unable to commit with args: " + args, exception);
            return null;
        }
    }

    /**
     * Failed dismisses allowing state loss and Done uses a plain dismiss. An Outcome of any other
     * type dismisses nothing yet still returns true; only an IllegalStateException maps to false.
     */
    public static final boolean dismissWithArgs(DialogFragment fragment, Outcome args) {
        try {
            if (args instanceof Outcome.Failed) {
                fragment.dismissAllowingStateLoss();
            } else if (args instanceof Outcome.Done) {
                fragment.dismiss();
            }
            return true;
        } catch (IllegalStateException exception) {
            Log.w("FragmentExtensions", "Unable to dismiss with args: " + args, exception);
            return false;
        }
    }

    /**
     * Returns false without touching the manager when the back stack is empty. ImmediateItem pops
     * synchronously and returns whether anything was popped, while DefaultItem only enqueues the
     * pop and returns true whatever happens later. In both branches an itemId takes precedence
     * over a name, a missing flags value counts as 0, and with no itemId, name or flags the top
     * entry is popped.
     */
    public static final boolean popBackWithArgs(FragmentManager fragmentManager, Action args) {
        boolean popped;
        try {
            if (fragmentManager.getBackStackEntryCount() == 0) {
                return false;
            }
            if (args instanceof Action.ImmediateItem) {
                if (((Action.ImmediateItem) args).itemId != null) {
                    int itemId = ((Action.ImmediateItem) args).itemId;
                    Integer flags = ((Action.ImmediateItem) args).flags;
                    popped = fragmentManager.popBackStackImmediate(itemId, flags == null ? 0 : flags.intValue());
                } else if (((Action.ImmediateItem) args).name != null || ((Action.ImmediateItem) args).flags != null) {
                    String name = ((Action.ImmediateItem) args).name;
                    Integer flags = ((Action.ImmediateItem) args).flags;
                    popped = fragmentManager.popBackStackImmediate(name, flags == null ? 0 : flags.intValue());
                } else {
                    popped = fragmentManager.popBackStackImmediate();
                }
                return popped;
            } else if (args instanceof Action.DefaultItem) {
                if (((Action.DefaultItem) args).itemId != null) {
                    int itemId = ((Action.DefaultItem) args).itemId;
                    Integer flags = ((Action.DefaultItem) args).flags;
                    fragmentManager.popBackStack(itemId, flags == null ? 0 : flags.intValue());
                } else if (((Action.DefaultItem) args).name == null && ((Action.DefaultItem) args).flags == null) {
                    fragmentManager.popBackStack();
                } else {
                    String name = ((Action.DefaultItem) args).name;
                    Integer flags = ((Action.DefaultItem) args).flags;
                    int flagsValue = flags == null ? 0 : flags.intValue();
                    fragmentManager.popBackStack(name, flagsValue);
                }
                return true;
            } else {
                throw new NoWhenBranchMatchedException();
            }
        } catch (IllegalStateException exception) {
            Log.w("FragmentExtensions", "Unable to pop back with args: " + args);
            return false;
        }
    }

    /**
     * Parses the IPv6 text between pos and limit into 16 bytes, returning null for anything
     * malformed. Each colon-separated group of one to four hex digits is written as two bytes at
     * writeIndex, and "::" reserves one zero group and records in compress where the tail begins.
     * A dotted quad after a group replaces that group with four decimal octets and ends parsing.
     * For "1::2", group 1 fills bytes 0 and 1, "::" moves writeIndex to 4 and sets compress to 4,
     * and group 2 fills bytes 4 and 5.
     */
    public static final InetAddress parseInetAddress(String input, int pos, int limit) {
        try {
            byte[] address = new byte[16];
            // writeIndex is the next byte to fill; groupOffset marks where the current group's
            // text starts.
            int writeIndex = 0;
            int compress = -1;
            int groupOffset = -1;
            while (pos < limit) {
                // Eight groups already fill all 16 bytes, so any further input rejects the
                // address.
                if (writeIndex == 16) {
                    return null;
                }
                int afterColons = pos + 2;
                if (afterColons <= limit && StringsKt.startsWith(input, "::", pos, false)) {
                    // Only one "::" is allowed
                    if (compress != -1) {
                        return null;
                    }
                    writeIndex += 2;
                    compress = writeIndex;
                    if (afterColons == limit) {
                        break;
                    }
                    groupOffset = afterColons;
                } else {
                    // Between groups a single colon is required and skipped. At the very start a
                    // lone colon fails, because the hex read below then finds zero digits.
                    if (writeIndex != 0) {
                        if (!StringsKt.startsWith(input, ":", pos, false)) {
                            if (StringsKt.startsWith(input, ".", pos, false)) {
                                // An IPv4 suffix replaces the last group that was read
                                int ipv4Offset = writeIndex - 2;
                                int ipv4Index = ipv4Offset;
                                boolean ipv4Valid;
                                octets:
                                while (true) {
                                    invalid:
                                    {
                                        if (groupOffset < limit) {
                                            if (ipv4Index != 16) {
                                                if (ipv4Index != ipv4Offset) {
                                                    if (input.charAt(groupOffset) != '.') {
                                                        break invalid;
                                                    }
                                                    groupOffset++;
                                                }
                                                // Each octet is read in decimal. Reading stops early
                                                // at a digit following a leading zero or when the
                                                // value exceeds 255; the next character is then not
                                                // a dot, so the whole address is rejected.
                                                int digitIndex = groupOffset;
                                                int octet = 0;
                                                while (true) {
                                                    if (digitIndex < limit) {
                                                        char c = input.charAt(digitIndex);
                                                        if (c >= 48 && c <= 57) {
                                                            // Leading zeros are rejected
                                                            if (octet == 0 && groupOffset != digitIndex) {
                                                                break;
                                                            }
                                                            octet = octet * 10 + c - 48;
                                                            if (octet > 255) {
                                                                break;
                                                            }
                                                            digitIndex++;
                                                            continue;
                                                        }
                                                    }
                                                    if (digitIndex - groupOffset == 0) {
                                                        break;
                                                    }
                                                    address[ipv4Index] = (byte) octet;
                                                    ipv4Index++;
                                                    groupOffset = digitIndex;
                                                    continue octets;
                                                }
                                            }
                                        } else if (ipv4Index == ipv4Offset + 4) {
                                            ipv4Valid = true;
                                            break;
                                        }
                                    }
                                    ipv4Valid = false;
                                    break;
                                }
                                if (!ipv4Valid) {
                                    return null;
                                }
                                // The replaced hex group already counted two bytes, so adding two
                                // more leaves writeIndex just past the four octets.
                                writeIndex += 2;
                                break;
                            }
                            return null;
                        }
                        pos++;
                    }
                    groupOffset = pos;
                }
                // Reads up to the first non-hex character; groupLength counts the digits, so an
                // empty group or a five-digit group such as "12345" is rejected.
                pos = groupOffset;
                int value = 0;
                for (; pos < limit; pos++) {
                    int hexDigit = Util.parseHexDigit(input.charAt(pos));
                    if (hexDigit == -1) {
                        break;
                    }
                    value = (value << 4) + hexDigit;
                }
                int groupLength = pos - groupOffset;
                if (groupLength == 0 || groupLength > 4) {
                    return null;
                }
                // The high byte of the 16-bit group goes first, so group "abcd" becomes bytes 0xab
                // then 0xcd.
                address[writeIndex++] = (byte) (value >>> 8 & 0xff);
                address[writeIndex++] = (byte) (value & 0xff);
            }
            // Without "::", all eight groups must have been present.
            if (writeIndex != 16) {
                if (compress == -1) {
                    return null;
                }
                // Move the groups after "::" to the end and fill the gap with zeros
                int tailLength = writeIndex - compress;
                System.arraycopy(address, compress, address, 16 - tailLength, tailLength);
                Arrays.fill(address, compress, 16 - writeIndex + compress, (byte) 0);
            }
            return InetAddress.getByAddress(address);
        } catch (Throwable undeclared) {
            // The UnknownHostException that getByAddress declares is rethrown unchanged through
            // rethrowUnchecked.
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * True only when the error has a cause and its message contains "getsockname failed". A null
     * message or a missing cause gives false.
     */
    public static final boolean isAndroidGetsocknameError(AssertionError error) {
        if (error.getCause() != null) {
            String message = error.getMessage();
            boolean isGetsocknameError = false;
            if (message != null && StringsKt.contains(message, "getsockname failed", false)) {
                isGetsocknameError = true;
            }
            return isGetsocknameError;
        }
        return false;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
        // return type only lets callers write throw rethrowUnchecked(...), so the compiler sees
        // that branch end.
        throw (T) thrown;
    }

    /**
     * Treats any host containing a colon as an IP literal, strips optional surrounding brackets,
     * and returns canonical text, or null if the literal does not parse. Other hosts go through
     * IDN to ASCII and are lowercased. They are rejected as null when empty, when conversion
     * fails, or when they contain a control character, a non-ASCII character, a space or one of
     * #%/:?@[\].
     */
    public static final String canonicalizeHost(String host) {
        int i = 0;
        int longestRunOffset = -1;
        if (StringsKt.contains(host, ":", false)) {
            InetAddress inetAddress;
            if (StringsKt.startsWith(host, "[", false) && StringsKt.endsWith(host, "]", false)) {
                inetAddress = parseInetAddress(host, 1, host.length() - 1);
            } else {
                inetAddress = parseInetAddress(host, 0, host.length());
            }
            if (inetAddress == null) {
                return null;
            }
            byte[] address = inetAddress.getAddress();
            if (address.length == 16) {
                // Find the longest run of at least two zero groups, written as "::"
                int longestRunLength = 0;
                int runEnd;
                for (int runStart = 0; runStart < address.length; runStart = runEnd + 2) {
                    for (runEnd = runStart; runEnd < 16 && address[runEnd] == 0 && address[runEnd + 1] == 0; runEnd += 2) {
                    }
                    int currentRunLength = runEnd - runStart;
                    if (currentRunLength > longestRunLength && currentRunLength >= 4) {
                        longestRunOffset = runStart;
                        longestRunLength = currentRunLength;
                    }
                }
                // Writes each group as hex without leading zeros, separated by colons, and
                // replaces the chosen run with one extra colon. For 1::2 it emits "1", then ":"
                // while skipping to byte 14, then ":2", giving "1::2". A run at the start yields
                // "::1" through the separator of the next group, and a run reaching the end gets a
                // second colon, so "1::" keeps both.
                Buffer buffer = new Buffer();
                while (i < address.length) {
                    if (i == longestRunOffset) {
                        buffer.writeByte(58);
                        i += longestRunLength;
                        if (i == 16) {
                            buffer.writeByte(58);
                        }
                        continue;
                    }
                    if (i > 0) {
                        buffer.writeByte(58);
                    }
                    byte highByte = address[i];
                    buffer.writeHexadecimalUnsignedLong((highByte & 0xff) << 8 | address[i + 1] & 0xff);
                    i += 2;
                }
                return buffer.readUtf8();
            }
            if (address.length != 4) {
                throw new AssertionError("Invalid IPv6 address: '" + host + "'");
            }
            // A 4-byte result arises only from an IPv4-mapped address and is returned in dotted
            // decimal form.
            return inetAddress.getHostAddress();
        }
        try {
            String ascii = IDN.toASCII(host);
            String result = ascii.toLowerCase(Locale.US);
            if (result.length() == 0) {
                return null;
            }
            boolean hasInvalidChar = false;
            int length = result.length();
            for (int index = 0; index < length; index++) {
                char c = result.charAt(index);
                if (c <= 31 || c >= 127 || StringsKt.indexOf(" #%/:?@[\\]", c, 0, false) != -1) {
                    hasInvalidChar = true;
                    break;
                }
            }
            if (hasInvalidChar) {
                return null;
            }
            return result;
        } catch (IllegalArgumentException exception) {
        }
        return null;
    }

    /**
     * Masks each nibble after shifting, so negative bytes work: 0xA7 is -89, which shifts to -6,
     * and -6 & 15 is 10, giving "a7". forDigit produces lowercase letters.
     */
    public static final String byteToHex(byte value) {
        char[] chars = new char[2];
        chars[0] = Character.forDigit((value >> 4) & 15, 16);
        chars[1] = Character.forDigit(value & 15, 16);
        return new String(chars);
    }

    /**
     * Copies every top-level key into a LinkedHashMap in the order JSONObject's iterator yields
     * them. Values are stored exactly as JSONObject.get returns them, so nested objects and arrays
     * remain org.json types. The checked JSONException declared by get leaves through
     * rethrowUnchecked.
     */
    public static final Map<String, Object> jsonObjectToMap(JSONObject jsonObject) {
        try {
            Iterator<String> jsonIterator = jsonObject.keys();
            Sequence keys = SequencesKt.asSequence(jsonIterator);
            Map destination = new LinkedHashMap<>();
            for (Iterator it = keys.iterator(); it.hasNext(); ) {
                Object key = it.next();
                destination.put(key, jsonObject.get((String) key));
            }
            return destination;
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    public static final Source streamSource(InputStream inputStream) {
        return Okio.source(inputStream);
    }

    public static final Source socketSource(Socket socket) throws IOException {
        // Okio's socket source reads the socket's input stream under a timeout that closes the
        // socket when it fires.
        return Okio.source(socket);
    }

    public static final Sink socketSink(Socket socket) throws IOException {
        // Okio's socket sink writes the socket's output stream under the same kind of timeout.
        return Okio.sink(socket);
    }

    public static final BufferedSink toBufferedSink(Sink sink) {
        return Okio.buffer(sink);
    }

    public static final BufferedSource toBufferedSource(Source source) {
        return Okio.buffer(source);
    }

    /**
     * When the mask's 1 bit is set, append is forced to false and the file is truncated; otherwise
     * the passed append flag decides.
     */
    public static Sink fileSink(File file, boolean append, int mask, Object marker) throws FileNotFoundException {
        if ((mask & 1) != 0) {
            append = false;
        }
        FileOutputStream fileOutputStream = new FileOutputStream(file, append);
        return Okio.sink(fileOutputStream);
    }

    /**
     * Opens the file for appending, creating it if absent, and wraps the stream as an Okio sink
     * that the caller must close.
     */
    public static final Sink appendingSink(File file) throws FileNotFoundException {
        FileOutputStream fileOutputStream = new FileOutputStream(file, true);
        return Okio.sink(fileOutputStream);
    }

    public static ReadWriteProperty createObservableProperty(int propertyKey, Object value, Function1 onChange, int mask) {
        // Bit 4 set means onChange was not supplied, so no change callback is kept.
        int onChangeMask = mask & 4;
        return new ObservableProperty<>(propertyKey, value, onChangeMask != 0 ? null : onChange);
    }

    /**
     * Applies the view model's saved scroll offset before registering a listener that receives
     * both the view model and the view. Each call adds another listener to the view's tree
     * observer.
     */
    public static final void bindScrollPosition(View view, SplashViewModel splashViewModel) {
        view.setScrollY(splashViewModel.getScrollPosition());
        view.getViewTreeObserver().addOnScrollChangedListener(new ScrollPositionListener(splashViewModel, view));
    }

    /**
     * Builds a line from the queue name, the message left-aligned and padded to 22 characters, and
     * the task name. Because it logs at FINE, the line appears only when TaskRunner's logger
     * allows that level.
     */
    public static final void logFrame(Task task, TaskQueue queue, String message) {
        Logger logger = TaskRunner.Companion.getLogger();
        // A task queue's text is its name.
        String name = queue.toString();
        String format = String.format("%-22s", Arrays.copyOf(new Object[]{message}, 1));
        logger.fine(name + " " + format + ": " + task.getName());
    }

    /**
     * Reads json with Jackson into a list of strings described by StringListType, then maps each
     * string with itemFromJson. Null results are dropped and order is kept, so ["a","b"] with a
     * converter returning null for "a" yields a one-element list. Jackson's checked IOException
     * leaves through rethrowUnchecked.
     */
    public static final <T> List<T> parseJsonMap(String json, Function1<? super String, ? extends T> itemFromJson) {
        try {
            List<? extends String> items = new ObjectMapper().readValue(json, new StringListType());
            ArrayList<T> list = new ArrayList<>();
            for (String item : items) {
                T converted = itemFromJson.invoke(item);
                if (converted != null) {
                    list.add(converted);
                }
            }
            return list;
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Returns null for null and also for blank text, so "   " becomes null while " a " is returned
     * untouched.
     */
    public static final <T extends CharSequence> T nullIfEmpty(T text) {
        if (!(text == null || StringsKt.isBlank(text))) {
            return text;
        }
        return null;
    }

    public static final Object resolveLastUsedUrl(Continuation<? super Unit> frame) {
        HttpUrl url = null;
        try {
            String lastUsedUrl = AppConfig.getLastUsedUrl();
            HttpUrl parsed = HttpUrl.get(lastUsedUrl);
            HttpUrl.Builder builder = new HttpUrl.Builder();
            builder.scheme(parsed.scheme());
            builder.host(parsed.host());
            url = builder.build();
        } catch (Throwable th) {
        }
        if (url != null) {
            SafeContinuation continuation = new SafeContinuation<>(IntrinsicsKt.intercepted(frame));
            CookieManagerProvider cookieStore = CookieManagerProvider.INSTANCE;
            CookieCallback callback = new CookieCallback(url, continuation);
            // The launch holds CookieManagerProvider's monitor, so it is serialized with other
            // code that synchronizes on that object.
            synchronized (cookieStore) {
                BuildersKt.launch(GlobalScope.INSTANCE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LoadCookiesTask(callback));
            }
            // getOrThrow yields COROUTINE_SUSPENDED when the callback has not resumed yet, and
            // that marker must be returned so the caller suspends. If the callback already
            // resumed, any resumed value is replaced by Unit, and a resumed exception is thrown
            // here.
            Object result = continuation.getOrThrow();
            if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
                return result;
            }
            return Unit.INSTANCE;
        }
        return Unit.INSTANCE;
    }

    /**
     * ORing offset and byteCount gives a negative result when either is negative, catching both in
     * one test. Comparing size - offset with byteCount avoids the overflow that offset + byteCount
     * could hit. Example: size 10, offset 8 and byteCount 3 fail, because 10 - 8 = 2 < 3.
     */
    public static final void checkOffsetAndCount(long size, long offset, long byteCount) {
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    // Returns the index of the segment that holds the byte at pos.
    public static final int segment(SegmentedByteString byteString, int pos) {
        int[] directory = byteString.getDirectory$okio();
        // Runs a binary search over the first segmentCount directory entries for pos + 1. If the
        // entries are each segment's cumulative end offset, say 3, 7 and 10, then pos 2 finds key
        // 3 at index 0. Pos 3 misses key 4 and ends with low 1; because -low - 1 is always
        // negative, the last line returns ~index, which is low, here segment 1.
        int key = pos + 1;
        int segmentCount = byteString.getSegments$okio().length;
        int low = 0;
        int high = segmentCount - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midValue = directory[mid];
            if (midValue < key) {
                low = mid + 1;
            } else if (midValue > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        int index = -low - 1;
        return index < 0 ? ~index : index;
    }

    /**
     * A set 2 bit in mask resets startIndex to 0, and a set 4 bit turns ignoreCase off, overriding
     * the values passed for those positions. Prefixes are tried in order and the first match ends
     * the search; an empty prefixes array gives false.
     */
    public static boolean startsWithAny(CharSequence text, CharSequence[] prefixes, int startIndex, boolean ignoreCase, int mask) {
        boolean found = false;
        if ((mask & 2) != 0) {
            startIndex = 0;
        }
        if ((mask & 4) != 0) {
            ignoreCase = false;
        }
        for (CharSequence prefix : prefixes) {
            // A case-sensitive pair of Strings uses String-based startsWith. Every other
            // combination compares the region character by character through regionMatchesImpl,
            // honoring ignoreCase.
            if (!ignoreCase && text instanceof String && prefix instanceof String
                    ? StringsKt.startsWith((String) text, (String) prefix, startIndex, false)
                    : StringsKt.regionMatchesImpl(text, startIndex, prefix, 0, prefix.length(), ignoreCase)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Compares byteCount bytes starting at each offset. A byteCount of 0 or less returns true, and
     * out-of-range offsets raise ArrayIndexOutOfBoundsException from the array access.
     */
    public static final boolean arrayRangeEquals(byte[] first, int firstOffset, byte[] second, int secondOffset, int byteCount) {
        for (int index = 0; index < byteCount; index++) {
            if (first[index + firstOffset] != second[index + secondOffset]) {
                return false;
            }
        }
        return true;
    }

    /**
     * With a bitmap, the title and body go into both the compact and the expanded custom layout,
     * and the picture only into the expanded one. Without a bitmap, a non-null body becomes big
     * text; with neither, the builder is left unchanged.
     */
    public static final void applyBigPictureNotification(Context context, NotificationCompat.Builder notificationBuilder, String body, String title, Bitmap bitmap) {
        RemoteViews compactRemoteViews;
        RemoteViews expandedRemoteViews;
        if (bitmap != null) {
            compactRemoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_big_picture_and_text_compact);
            expandedRemoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_big_picture_and_text_expanded);
            compactRemoteViews.setTextViewText(R.id.body, body);
            compactRemoteViews.setTextViewText(R.id.title, title);
            expandedRemoteViews.setTextViewText(R.id.body, body);
            expandedRemoteViews.setTextViewText(R.id.title, title);
            expandedRemoteViews.setImageViewBitmap(R.id.big_picture, bitmap);
            // The decorated style frames the custom views with the system's header and actions.
            NotificationCompat.Style bigPictureStyle = new NotificationCompat.DecoratedCustomViewStyle();
            notificationBuilder.setStyle(bigPictureStyle);
            notificationBuilder.setCustomContentView(compactRemoteViews);
            notificationBuilder.setCustomBigContentView(expandedRemoteViews);
        } else if (body != null) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(body);
            notificationBuilder.setStyle(bigTextStyle);
        }
    }

    /**
     * The returned builder carries only the icon, lights, auto-cancel flag and, on newer devices,
     * the channel id, with title and text left for the caller.
     */
    public static final NotificationCompat.Builder createNotificationBuilder(Context context, String channelId, String channelName, int importance, boolean showBadge) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.notification_icon);
        // Both times are non-zero, so setLights leaves bit 0, FLAG_SHOW_LIGHTS, set and the LED
        // color and timing take effect.
        builder.setLights(Color.GREEN, 300, 1000);
        // Auto-cancel removes the notification when the user taps it.
        builder.setAutoCancel(true);
        // Notification channels exist only from API 26. On older devices, no channel is created and
        // the builder's channel id goes unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is built and registered on every call with the given name, importance
            // and badge setting, before the builder is pointed at its id.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setShowBadge(showBadge);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            builder.setChannelId(channelId);
        }
        return builder;
    }
}
