/*
 * Wraps an ArrayList in a growable, iterable list with indexed get and set, bulk append, string
 * joining, shallow copying and two comparators. set pads the list with nulls, so any non-negative
 * index can be written. join and toString render elements through their toString. The inner
 * Ascending and Descending comparators order elements numerically when both parse as doubles and
 * as strings otherwise.
 */
package com.renneria.kenjoycnc.tea;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Array<T> implements Iterable<T> {
    private List<T> items;

    public Array(){
        this(0);
    }

    public Array(int initialCapacity){
        items = new ArrayList<T>(initialCapacity);
    }

    /**
     * Appends in argument order and returns the new size; a call with no arguments adds nothing
     * and just returns the current size.
     */
    public int addAll(T... values){
        for(T value:values){
            items.add(value);
        }
        return size();
    }

    public T get(int index){
        return items.get(index);
    }

    /**
     * Puts the separator only between elements, so 1,2,3 with "," gives "1,2,3" and an empty array
     * gives an empty string; a null element, such as one left by set, makes the toString call
     * throw NullPointerException.
     */
    public String join(String seperator){
        StringBuilder builder=new StringBuilder();
        for(int i=0;i<size();i++){
            builder.append(get(i).toString());
            if(i!=size()-1){
                builder.append(seperator);
            }
        }
        return builder.toString();
    }

    public void clear(){
        items.clear();
    }

    /**
     * Grows the list with null entries up to index first, so on a two-element array set(5, x) adds
     * nulls at 2 to 5 and then replaces index 5; a negative index still throws from List.set.
     */
    public void set(int index, T value){
        if(index>(items.size()-1)){
            while(items.size()<(index+1)){
                items.add(null);
            }
        }
        items.set(index, value);
    }

    public int size(){
        return items.size();
    }

    /**
     * Copies only the references, so both arrays share the same element objects.
     */
    public Array<T> copy(){
        Array<T> newArr = new Array<T>(this.size());
        for(T value:this.items){
            newArr.addAll(value);
        }
        return newArr;
    }


    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    public interface ISome<T>{

    }

    public interface IMap<T>{

    }
    public interface IForEach<T>{

    }
    public interface IFilter<T>{

    }
    public interface IEvery<T>{

    }

    /**
     * Inner (non-static) class, so it needs an Array instance to create; e.g. "10" and "9" compare
     * numerically as 10 > 9, but if either fails to parse, as with "a" and "10", plain String
     * order is used.
     */
    public class Ascending implements Comparator<T>{

        @Override
        public int compare(T o1, T o2) {
            String str1=o1.toString();
            String str2=o2.toString();
            double num1,num2;
            try{
                num1=Double.parseDouble(str1);
                num2=Double.parseDouble(str2);
            }catch (NumberFormatException e){
                return str1.compareTo(str2);
            }
            return Double.compare(num1,num2);
        }
    }
    /**
     * Same rule as Ascending with the operands swapped, giving the reverse order for both numeric
     * and string cases.
     */
    public class Descending implements Comparator<T>{
        @Override
        public int compare(T o1, T o2) {
            String str1=o1.toString();
            String str2=o2.toString();
            double num1,num2;
            try{
                num1=Double.parseDouble(str1);
                num2=Double.parseDouble(str2);
            }catch (NumberFormatException e){
                return str2.compareTo(str1);
            }
            return Double.compare(num2,num1);
        }
    }

    @Override
    public String toString() {
        return "Array["+join(",")+"]";
    }
}
