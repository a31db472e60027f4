/*
 * Holds one user's profile. Callers fill the public fields and check isValid() before use, and
 * toString prints every field on one line.
 */
package com.normezo.test.model;

/**
 * The user written to a band by the pairing tasks. The caller sets uid, gender, age, height and
 * weight; nickname defaults to an empty name.
 */
public class PersonInfo
{
    public long uid = 0;
    public int gender = 0; // 0: female, 1: male
    public int age = 0; // years
    public int height = 0; // cm
    public float weight = 0f; // kg
    public String nickname = "";

    /**
     * Checks that each field fits the band's user record: a uid that fits 32 bits, gender 0 or 1,
     * and age, height and weight in 1..255, since each goes out as one unsigned byte.
     */
    public boolean isValid()
    {
        // Example: uid 0, gender 1, age 30, height 175 and weight 70.5 pass. Height 256, weight 0
        // or gender 2 fail, and a weight of 0.5 passes since only weight > 0 is checked.
        return uid >= 0 && uid <= 0xFFFFFFFFL
                && (gender == 0 || gender == 1)
                && age > 0 && age <= 255
                && height > 0 && height <= 255
                && weight > 0 && weight <= 255
                && nickname != null;
    }

    @Override
    public String toString()
    {
        return "<uid:" + uid + ",gender:" + gender + ",age:" + age + ",height:" + height + ",weight:" + weight
                + ",nickname:" + nickname + ">";
    }
}
