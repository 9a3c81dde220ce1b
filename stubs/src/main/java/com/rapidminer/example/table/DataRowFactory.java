// Stand-in for the host's API (com.rapidminer.*): creates data rows. The stand-in has one kind of row,
// so the row type and decimal point character are not used.
package com.rapidminer.example.table;

public class DataRowFactory {

    public DataRowFactory(int type, char decimalPointCharacter) {
    }

    public DataRow create(int size) {
        return new DataRow(size);
    }
}
