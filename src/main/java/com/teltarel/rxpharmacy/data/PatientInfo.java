package com.teltarel.rxpharmacy.data;

/**
 * Patient details of an account load.
 */
public class PatientInfo {
}
