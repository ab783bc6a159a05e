/*
 * Derives structure and species-share indicators for a Stand in a single constructor pass. It sums
 * a crown area for each living tree into diameter classes, layers and species groups, then turns
 * these sums into rounded percentages of the total. It also counts habitat trees per unit of stand
 * size. All results stay in public fields.
 */
package Simulation;

import Helpers.Layer;

import treegross.base.Stand;

public class NaturalConservationParameter {

    public double p1, p2, p3, p4, p5, npha, htree, morthtree, p_ei, p_bu, p_lh, p_nhba;
    public int layerindex=0;
    /**
     * Codes counted into p_nhba; isNSBA searches them in order.
     */
    static int[] nsba_code={542,731,541,611,113,351,361,362,363,434,452,430,511,811,812};
    /**
     *
     * @param s Stand object
     */
    public NaturalConservationParameter(Stand s) {
        Stand st=s;
        Layer.setAssmannConfiguratedtoTrees(s, false);
        double l1_csa = 0, l2_csa = 0, l3_csa = 0;
        p1 = 0;
        p2 = 0;
        p3 = 0;
        p4 = 0;
        p5 = 0;
        htree = 0;
        morthtree = 0;
        p_ei= 0;
        p_bu= 0;
        p_lh= 0;
        p_nhba=0;
        npha = 0;
        double csa_total = 0;
        for (int i = 0; i < st.ntrees; i++) {
            // Only code 999 is skipped here; every other tree, living or removed, goes on to the
            // checks below.
            if (st.tr[i].code == 999) {
                continue;
            }
            // A habitat tree needs an age of at least 100, a code below 500 and a stand bt below
            // 50. Living ones count in htree, removed ones in morthtree.
            if (st.tr[i].habitat && st.tr[i].age >= 100 && st.tr[i].code < 500 && st.bt < 50) {
                if ( st.tr[i].out == -1) {
                    htree++;
                } else {
                    morthtree++;
                }
            }
            if (st.tr[i].out == -1) {
                // Each tree's crown area is (cw/200)², so cw 400 gives 4. fac is not applied, so
                // each tree counts once.
                double csatree = Math.pow((st.tr[i].cw / 200.0), 2);
                csa_total += csatree;
                // Codes below 500 count into p_lh; among them, 211 also counts into p_bu, and 110
                // to 112 into p_ei.
                if (st.tr[i].code < 500) {
                    p_lh+=csatree;
                    if (st.tr[i].code == 211){ 
                        p_bu+=csatree; 
                    }
                    else if(st.tr[i].code >= 110 && st.tr[i].code < 113){
                        p_ei+=csatree; 
                    }
                }
                if(isNSBA(st.tr[i].code)){
                    this.p_nhba+=csatree;
                }
                // Diameter classes: d above 70 goes into p5, above 49 into p4, above 35 into p3,
                // above 13 into p2, and the rest into p1.
                if (st.tr[i].d > 70) {
                    p5+=csatree;
                } else if (st.tr[i].d > 49) {
                    p4+=csatree;
                } else if (st.tr[i].d > 35) {
                    p3+=csatree;
                } else if (st.tr[i].d > 13) {
                    p2+=csatree;
                } else {
                    p1+=csatree;
                }
                // A layer other than 1, 2 or 3 adds to the total but to no layer sum.
                switch (st.tr[i].layer) {
                    case 1:
                        l1_csa+=csatree; break;
                    case 2:
                        l2_csa+=csatree; break;
                    case 3:
                        l3_csa+=csatree; break;
                }
            }

        }
        // With no living crown area, every share and layerindex stay 0.
        if (csa_total>0) {
            p1=Math.round((p1/csa_total)*100);
            p2=Math.round((p2/csa_total)*100);
            p3=Math.round((p3/csa_total)*100);
            p4=Math.round((p4/csa_total)*100);
            p5=Math.round((p5/csa_total)*100);
            // npha counts the diameter classes that hold at least 10 % after rounding, so it
            // ranges from 0 to 5.
            if (p1 >= 10) {
                npha++;
            }
            if (p2 >= 10) {
                npha++;
            }
            if (p3 >= 10) {
                npha++;
            }
            if (p4 >= 10) {
                npha++;
            }
            if (p5 >= 10) {
                npha++;
            }
            // layerindex encodes the layers as bits: layer 1 adds 4, layer 2 adds 2 and layer 3
            // adds 1. For example, layers 1 and 3 each at 10 % or more give 5.
            if ((l1_csa / csa_total) >= 0.1) {
                layerindex +=4;
            }
            if ((l2_csa / csa_total) >= 0.1) {
                layerindex +=2;
            }
            if ((l3_csa / csa_total) >= 0.1) {
                layerindex++;
            }
            p_ei=Math.round((p_ei/csa_total)*100);
            p_bu=Math.round((p_bu/csa_total)*100);
            p_lh=Math.round((p_lh/csa_total)*100);
            p_nhba=Math.round((p_nhba/csa_total)*100);
        }
        // The habitat counts are divided by st.size and rounded: 3 trees on size 0.5 give 6.
        htree = Math.round(htree / st.size);
        morthtree = Math.round(morthtree / st.size);

    }
    private boolean isNSBA(int code){
        for(int i=0;i<nsba_code.length;i++){
            if(nsba_code[i]==code){
                return true;
            }
        }
        return false;
    }
}
