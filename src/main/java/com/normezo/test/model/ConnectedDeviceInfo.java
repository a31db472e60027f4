/*
 * Holds the firmware version, battery and name reported by a connected device, and checks versions
 * against the device type given at construction. isCorrect picks a rule by mDeviceType, usually
 * comparing the first one or two characters of fwVersion with an expected prefix, and stores the
 * result in a shared flag. checkHardVersion compares the whole hardware string exactly, appends a
 * localized mismatch text on failure and clears that flag. toString calls isCorrect again, so the
 * flag ends up holding the firmware result. The mismatch texts come from mContext, so those paths
 * need the Context constructor.
 */
package com.normezo.test.model;

import android.content.Context;
import android.text.TextUtils;

import cn.com.belratro.selftest.R;

import com.normezo.test.Constant;
import com.normezo.test.utils.Debug;

public class ConnectedDeviceInfo
{
    private String fwVersion;
    private String battery;
    /**
     * Last result stored by isCorrect, or cleared by checkHardVersion; getCorrect reads it without
     * rechecking.
     */
    private boolean isCorrect;
    /**
     * Used only to load the mismatch strings appended to version text.
     */
    private Context mContext;
    /**
     * Profile constant from Constant that selects which version rules apply.
     */
    private int mDeviceType;
    private String deviceName;

    private static final String TAG = "ConnectedDeviceInfo";

    public String getFwVersion()
    {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion)
    {
        this.fwVersion = fwVersion;
    }

    public String getBattery()
    {
        return battery;
    }

    public void setBattery(String battery)
    {
        this.battery = battery;
    }

    public ConnectedDeviceInfo(String fwVersion, String battery)
    {
        this.fwVersion = fwVersion;
        this.battery = battery;
    }

    public ConnectedDeviceInfo(Context context, int deviceType)
    {
        mContext = context;
        mDeviceType = deviceType;
    }

    /**
     * Returns the stored flag as it is. It stays false until isCorrect sets it.
     */
    public boolean getCorrect()
    {
        return this.isCorrect;
    }

    /**
     * Resets the flag to false first, so an empty version or a type that falls to the default
     * branch returns false. Each call recomputes the result and overwrites any earlier value,
     * including a hardware mismatch.
     */
    public boolean isCorrect()
    {
        this.isCorrect = false;
        // Null or empty versions return here, before any substring call can fail on them.
        if (TextUtils.isEmpty(fwVersion))
        {
            return this.isCorrect;
        }
        // the firmware version prefix identifies the device profile
        switch (mDeviceType)
        {
            case Constant.PROFILE_BRACELET:
            {
                // Only the first character counts: "1.0.3" gives tag "1" and passes, while "2.0"
                // fails.
                String tag = fwVersion.substring(0, 1);
                Debug.fi(TAG, "PROFILE_BRACELET fwVersion :" + fwVersion + ", tag:" + tag);
                if (TextUtils.equals(tag, "1"))
                {
                    this.isCorrect = true;
                }
                break;
            }
            case Constant.PROFILE_D155:
            {
                String tag = fwVersion.substring(0, 1);
                Debug.fi(TAG, "PROFILE_D155 fwVersion :" + fwVersion + ", tag:" + tag);
                if (TextUtils.equals(tag, "4"))
                {
                    this.isCorrect = true;
                }
                break;
            }
            case Constant.PROFILE_LNSHOES:
            {
                // fwVersion needs at least two characters here, or substring throws. "v0.12"
                // passes, but "V0.12" fails because TextUtils.equals is case-sensitive.
                String tag = fwVersion.substring(0, 2);
                Debug.fi(TAG, "PROFILE_LNSHOES fwVersion :" + fwVersion + ", tag:" + tag);
                if (TextUtils.equals(tag, "v0"))
                {
                    this.isCorrect = true;
                }
                break;
            }
            case Constant.PROFILE_BRACELET_1A:
            {
                String tag = fwVersion.substring(0, 1);
                Debug.fi(TAG, "PROFILE_BRACELET_1A fwVersion :" + fwVersion + ", tag:" + tag);
                if (TextUtils.equals(tag, "5"))
                {
                    this.isCorrect = true;
                }
                break;
            }
            case Constant.PROFILE_D156:
            {
                String tag = fwVersion.substring(0, 1);
                Debug.fi(TAG, "PROFILE_D156 fwVersion :" + fwVersion + ", tag:" + tag);
                if (TextUtils.equals(tag, "6"))
                {
                    this.isCorrect = true;
                }
                break;
            }
            case Constant.PROFILE_D153:
            {
                // Any non-empty version passes for this type.
                this.isCorrect = true;
                break;
            }
            case Constant.PROFILE_MIP:
            {
                // Whatever the prefix is, the flag ends true for this type; the substring still
                // needs two characters.
                String tag = fwVersion.substring(0, 2);
                Debug.fi(TAG, "pro fwVersion :" + fwVersion + ", tag:" + tag);
                if (TextUtils.equals(tag, "v0"))
                {

                } else if (TextUtils.equals(tag, "V0"))
                {

                }
                this.isCorrect = true;
                break;
            }
            case Constant.PROFILE_HM05:
            {
                String tag = fwVersion.substring(0, 2);
                Debug.fi(TAG, "PROFILE_HM05 fwVersion :" + fwVersion + ", tag:" + tag);
                if (TextUtils.equals(tag, "v2"))
                {
                    this.isCorrect = true;
                }
                break;
            }
            case Constant.PROFILE_HM07:
            {
                String tag = fwVersion.substring(0, 2);
                Debug.fi(TAG, "PROFILE_HM07 fwVersion :" + fwVersion + ", tag:" + tag);
                if (TextUtils.equals(tag, "v3"))
                {
                    this.isCorrect = true;
                } else
                {
                    Debug.i(TAG, "PROFILE_HM07 固件不匹配" );
                }
                break;
            }
            case Constant.PROFILE_HM08:
            {
                String tag = fwVersion.substring(0, 2);
                Debug.fi(TAG, "PROFILE_HM08 fwVersion :" + fwVersion + ", tag:" + tag);
                // Both letter cases pass here, so "v4.1" and "V4.1" are both accepted.
                if (TextUtils.equals(tag, "v4") || TextUtils.equals(tag, "V4"))
                {
                    this.isCorrect = true;
                } else
                {
                    Debug.i(TAG, "PROFILE_HM07 固件不匹配" );
                }
                break;
            }
            case Constant.PROFILE_KLA:
            {
                // Any non-empty version passes for this type.
                this.isCorrect = true;
                break;
            }
            // Unlisted types keep the false set at the top.
            default:
                break;

        }

        Debug.i(TAG, "isCorrect : " + isCorrect);
        return this.isCorrect;
    }

    /**
     * Returns hardVersion unchanged on a match, and otherwise the version with a mismatch text
     * appended. For PROFILE_HM05, "0a" comes back as "0a", while "0b" comes back as "0b" plus the
     * text. The local flag shadows the field, and the field is only ever set to false here.
     */
    public String checkHardVersion(String hardVersion)
    {
        // A null hardVersion that fails the check becomes "null" followed by the mismatch text.
        String result = hardVersion;
        boolean isCorrect = false;

        switch (mDeviceType)
        {
            case Constant.PROFILE_BRACELET:
            {
                // Each log line prints fwVersion next to the hardware value under test.
                Debug.fi(TAG, "PROFILE_BRACELET hard Version :" + fwVersion + ", tag:" + hardVersion);
                if (TextUtils.equals(result, "2"))
                {
                    isCorrect = true;
                }
                break;
            }
            case Constant.PROFILE_D155:
            {
                Debug.fi(TAG, "PROFILE_D155 hard Version :" + fwVersion + ", tag:" + hardVersion);
                if (TextUtils.equals(result, "4"))
                {
                    isCorrect = true;
                }
                break;
            }
            case Constant.PROFILE_LNSHOES:
            {
                Debug.fi(TAG, "PROFILE_LNSHOES hard Version :" + fwVersion + ", tag:" + hardVersion);
                if (TextUtils.equals(result, "2"))
                {
                    isCorrect = true;
                }
                break;
            }
            case Constant.PROFILE_BRACELET_1A:
            {
                Debug.fi(TAG, "PROFILE_BRACELET_1A hard Version :" + fwVersion + ", tag:" + hardVersion);
                if (TextUtils.equals(result, "8"))
                {
                    isCorrect = true;
                }
                break;
            }
            case Constant.PROFILE_D156:
            {
                Debug.fi(TAG, "PROFILE_D156 hard Version :" + fwVersion + ", tag:" + hardVersion);
                // This type accepts either of two hardware values, "9" or "6".
                if (TextUtils.equals(result, "9") || TextUtils.equals(result, "6"))
                {
                    isCorrect = true;
                }
                break;
            }
            case Constant.PROFILE_D153:
            {
                isCorrect = true;
                break;
            }
            case Constant.PROFILE_MIP:
            {
                Debug.fi(TAG, "pro hard Version :" + fwVersion + ", tag:" + hardVersion);
                if (TextUtils.equals(result, "1"))
                {

                }
                // Every hardware value passes for this type.
                isCorrect = true;
                break;
            }
            case Constant.PROFILE_HM05:
            {
                Debug.fi(TAG, "PROFILE_HM05 hard Version :" + fwVersion + ", tag:" + hardVersion);
                if (TextUtils.equals(result, "0a"))
                {
                    isCorrect = true;
                }
                break;
            }
            case Constant.PROFILE_HM07:
            {
                Debug.fi(TAG, "PROFILE_HM07 hard Version :" + fwVersion + ", tag:" + hardVersion);
                if (TextUtils.equals(result, "0b"))
                {
                    isCorrect = true;
                } else
                {
                    Debug.i(TAG, "PROFILE_HM07 固件不匹配" );
                }
                break;
            }
            case Constant.PROFILE_HM08:
            {
                Debug.fi(TAG, "PROFILE_HM08 hard Version :" + fwVersion + ", tag:" + hardVersion);
                if (TextUtils.equals(result, "0d"))
                {
                    isCorrect = true;
                } else
                {
                    Debug.i(TAG, "PROFILE_HM08 固件不匹配" );
                }
                break;
            }
            case Constant.PROFILE_KLA:
            {
                isCorrect = true;
                break;
            }
            default:
                break;

        }

        // A match leaves the stored firmware result as it was; only a mismatch changes it.
        if (!isCorrect)
        {
            // Needs mContext, which the two-string constructor leaves unset.
            result += mContext.getString(R.string.hardVersion_not_match);
            this.isCorrect = false;
        }
        return result;
    }

    @Override
    public String toString()
    {
        // The battery line is left out entirely when no battery value was set.
        String bat = "";
        if (battery != null)
        {
            bat = "\n电量:\t" + battery + "%";
        }

        // Calling isCorrect here refreshes the shared flag. Its mismatch branch reads mContext, so
        // it needs the Context constructor.
        String fw = isCorrect() ? fwVersion : (fwVersion + mContext.getString(R.string.firmVersion_not_match));
        // The battery line, if any, comes first and then the firmware line, each starting with a
        // newline.
        return bat + "\n固件:  " + fw;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return this.deviceName;
    }
}
