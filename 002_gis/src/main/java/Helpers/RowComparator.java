package Helpers;

import java.util.Comparator;

public class RowComparator implements Comparator<StandRow> {
    @Override
    public int compare(StandRow b1, StandRow b2){
        if (b1.layer == b2.layer){
            if (b1.species == b2.species){
                if (b1.age == b2.age){
                    return 0; // everything equal
                }
                else if (b1.age > b2.age){
                    return -1; // larger age to the top of the list
                }
                else return 1;
            }
            else if (b1.species > b2.species){ // group secondary by species
                return 1;
            }
            return -1;
        }
        else if (b1.layer > b2.layer){ // group primary by layer
            return 1;
        }
        return -1;
    }

}
