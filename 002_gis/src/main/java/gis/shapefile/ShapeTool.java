/*
 * Stateless geometry and statistics helpers for shapes: signed ring area and orientation from the
 * shoelace sum, distances, the mass centre of a shape's first part, the length of a shared border,
 * and several aggregation scores for sets of coordinates. Part-based methods slice a ShapeObject's
 * flat point list by its part start indices and then delegate to the array versions. The
 * aggregation methods print intermediate values to standard output and build their scores from
 * bounding boxes, strip counts or distances to a mean point.
 */
package gis.shapefile;

import java.util.ArrayList;

public class ShapeTool {
    
    public static final int NOTDEFINED=0;
    public static final int CLOCKWISE=1;
    public static final int COUNTERCLOCKWISE=-1;

    public ShapeTool() {
       }

    /**
     * Shoelace sum divided by -2, which flips the sign. E.g. (0,0),(0,1),(1,1),(1,0) sums to -2
     * and returns 1. Fewer than three vertices give 0, and a ring that repeats its first point at
     * the end adds a zero term.
     */
    public double getArea(double [] x, double [] y) {
        int n=x.length;
        if (n<3) return 0;
        double area=0;
        for (int i=0;i<n-1;i++) {
            area=area+x[i]*y[i+1]-x[i+1]*y[i];
        }
        area=area+x[n-1]*y[0]-x[0]*y[n-1];
        return area/(-2);
    }

    /**
     * Uses the same part range as ShapeObject: from getPart(part) to the next start minus one, or
     * to the last point for the final part. Non-polygons give 0, and a part index past the end
     * throws from getPart.
     */
    public double getArea(ShapeObject o, int part) {
        if (o.getType()==ShapeObject.POLYGON) {
            int np=o.getPointCount();
            int pstart, pend;
            if (part<o.getPartCount()-1) {
                pstart=o.getPart(part);
                pend=o.getPart(part+1)-1;
            } else {
                pstart=o.getPart(part);
                pend=np-1;
            }
            int ninp=pend-pstart+1;
            double [] x=new double[ninp];
            double[] y=new double[ninp];
            int index=0;
            for (int j=pstart;j<=pend;j++) {
                x[index]=o.getPoint(j).getX();
                y[index]=o.getPoint(j).getY();
                index++;
            }
            return this.getArea(x, y);
        } else return 0;
       }

    
       /**
        * Same shoelace sum as getArea but unscaled. A negative sum gives COUNTERCLOCKWISE and zero
        * or positive gives CLOCKWISE, so a ring with a positive getArea reports COUNTERCLOCKWISE.
        * Fewer than three vertices return 0, which equals NOTDEFINED.
        */
       public int isClockwiseOrder(double [] x, double [] y) {
        int n=x.length;
        if (n<3) return 0;
        double area=0;
        for (int i=0;i<n-1;i++) {
            area=area+x[i]*y[i+1]-x[i+1]*y[i];
        }
        area=area+x[n-1]*y[0]-x[0]*y[n-1];
        if (area<0) return COUNTERCLOCKWISE;
        else return CLOCKWISE;
    }

    public int isClockwiseOrder(ShapeObject o, int part) {
        if (o.getType()==ShapeObject.POLYGON) {
            int np=o.getPointCount();
            int pstart, pend;
            if (part<o.getPartCount()-1) {
                pstart=o.getPart(part);
                pend=o.getPart(part+1)-1;
            } else {
                pstart=o.getPart(part);
                pend=np-1;
            }
            int ninp=pend-pstart+1;
            double [] x=new double[ninp];
            double[] y=new double[ninp];
            int index=0;
            for (int j=pstart;j<=pend;j++) {
                x[index]=o.getPoint(j).getX();
                y[index]=o.getPoint(j).getY();
                index++;
            }
            return this.isClockwiseOrder(x, y);
        } else return NOTDEFINED;
    }
    
    public double getDist(double x1, double y1, double x2, double y2) {
        double dx=x1-x2;
        double dy=y1-y2;
        return Math.sqrt(dx*dx+dy*dy);
    }

    
    /**
     * Squared distance, for comparisons where the square root is not needed.
     */
    public double getDistNoSquare(double x1, double y1, double x2, double y2) {
        double dx=x1-x2;
        double dy=y1-y2;
        return dx*dx+dy*dy;
    }

    /**
     * Polygon centroid formula over the first part only; with several parts the ring ends before
     * getPart(1). A single point comes back as a copy, and no points give null. The unit square
     * (0,0),(1,0),(1,1),(0,1) gives cross products summing to 2, area 1, cx and cy sums of 3, and
     * centre (0.5,0.5). The area's sign cancels, so either orientation gives the same centre.
     */
    public Point getMassCentre(ShapeObject o) {
        Point result=new Point();
        double area=0;
        double cp;
        double cx=0;
        double cy=0;
        if (o.getPointCount()==1) {
            result.setX(o.getPoint(0).getX());
            result.setY(o.getPoint(0).getY());
            return result;
        }
        
        int n;
        if (o.getPartCount()>1) n=o.getPart(1);
         else n=o.getPointCount();
        if (n<=0) return null;
        for (int i=0;i<n-1;i++) {
            Point p1=o.getPoint(i);
            Point p2=o.getPoint(i+1);
            cp=(p1.getX()*p2.getY()-p2.getX()*p1.getY());
            area=area+cp;
            cx=cx+(p1.getX()+p2.getX())*cp; 
            cy=cy+(p1.getY()+p2.getY())*cp;
        }
        // Closing edge from the last vertex back to the first.
        Point p1=o.getPoint(n-1);
        Point p2=o.getPoint(0);
        cp=(p1.getX()*p2.getY()-p2.getX()*p1.getY());

        cx=cx+(p1.getX()+p2.getX())*cp;
        cy=cy+(p1.getY()+p2.getY())*cp;
        area=area+cp;
        area=0.5*area;
        cx=1/(6*area)*cx;
        cy=1/(6*area)*cy;
        result.setX(cx);
        result.setY(cy);
        return result;
    }

    /**
     * Collects, in o1's order, each point of o1 that comparePoints reports as 2 against some point
     * of o2, once per match. It then sums the distances between consecutive collected points, so
     * fewer than two matches give 0.
     */
    public double getLegthOfCommenBorder(ShapeObject o1, ShapeObject o2) {
        //określenie wspólnej granicy obiektów
        double result=0.0;
        ArrayList<Point> cp=new ArrayList<Point>();
        for (int i=0;i<o1.getPointCount();i++) {
            for (int j=0;j<o2.getPointCount();j++) {
                if (o1.getPoint(i).comparePoints(o2.getPoint(j))==2) {
                    cp.add(o1.getPoint(i));
                }
            }
        }
        for (int i=0;i<cp.size()-1;i++) {
            result=result+this.getDist(cp.get(i).getX(), cp.get(i).getY(), cp.get(i+1).getX(), cp.get(i+1).getY());
        }
        return result;
    }

    /**
     * Averages two ratios: ha_sel over the coordinates' bounding-box area divided by 10000, and
     * one minus that box area over ha_total. The result is capped at 1 above but not below. E.g. a
     * 200 by 100 box gives 2; ha_sel 1 gives 0.5 and ha_total 8 gives 0.75, so the result is
     * 0.625.
     */
    public double getAggregation(double [] x, double[] y, double ha_sel, double ha_total) {
        //powierzchnia bounding box
        double xmin=Double.POSITIVE_INFINITY;
        double ymin=Double.POSITIVE_INFINITY;
        double xmax=Double.NEGATIVE_INFINITY;
        double ymax=Double.NEGATIVE_INFINITY;
        for (int i=0;i<x.length;i++) {
            if (x[i]>xmax) xmax=x[i];
            if (x[i]<xmin) xmin=x[i];
            if (y[i]>ymax) ymax=y[i];
            if (y[i]<ymin) ymin=y[i];
        }
        double area_ha=(xmax-xmin)*(ymax-ymin)/10000;
        double result=(ha_sel)/area_ha;
        System.out.println("selha/bbha: "+result);
        //powierzchnia wszystkich pól
        double result2=1-area_ha/ha_total;
        System.out.println("ha_total/bbha: "+result2);
        result=0.5*result+0.5*result2;
        if (result>1) result=1.0;
        return result;
    }

    /**
     * Strip width is five times the square root of mean ha_sel times 10000; e.g. a mean of 4 gives
     * 200 and so 1000. Points are binned into vertical and horizontal strips of that width
     * starting at the given minimum, and coordinates beyond the last whole strip fall in no bin.
     * Bins hold ha_sel when weighted, else counts, so ha_sel needs one entry per coordinate. The
     * score is 1 minus the mean of the two evenFlow values.
     */
    public double getAggregation2(double [] x, double[] y, double[] ha_sel, double xmaxbb, double ymaxbb, double xminbb, double yminbb, boolean weighted) {
         if (x.length==1) return 1;
         double msss=0; 
         for (int i=0;i<ha_sel.length;i++) msss=msss+ha_sel[i];
         msss=Math.sqrt((msss/ha_sel.length)*10000); 
         msss=msss*5;
         System.out.println("intervall: "+msss);
         int nx=(int)((xmaxbb-xminbb)/msss);
         int ny=(int)((ymaxbb-yminbb)/msss);
         System.out.println("nx, ny: "+nx+", "+ny);
         double[] areaperc_x=new double[nx];
         double[] areaperc_y=new double[ny];
         double sum=0;
         for (int i=0;i<x.length;i++) {
             sum=sum+ha_sel[i];
             //xcell
             double l=xminbb;
             double u=xminbb+msss;
             for (int j=0;j<nx;j++) {
                 if (x[i]>=l&&x[i]<u) {
                     if (weighted) areaperc_x[j]=areaperc_x[j]+ha_sel[i];
                     else areaperc_x[j]+=1;
                 }
                 l=l+msss;
                 u=u+msss;
             }
         }
         for (int i=0;i<y.length;i++) {
             // ycell
             double l=yminbb;
             double u=yminbb+msss;
             for (int j=0;j<ny;j++) {
                 if (y[i]>=l&&y[i]<u) {
                     if (weighted) areaperc_y[j]+=ha_sel[i];
                     else areaperc_y[j]+=1;
                 }
                 l=l+msss;
                 u=u+msss;
            }
         }
           // Dividing by the ha_sel total does not change evenFlow, which normalises by its own
           // sum.
           for (int i=0;i<nx;i++) areaperc_x[i]=areaperc_x[i]/sum;
           for (int i=0;i<ny;i++) areaperc_y[i]=areaperc_y[i]/sum;
         double efx, efy;
         efx=this.evenFlow(areaperc_x);
         efy=this.evenFlow(areaperc_y);
         System.out.println("ef x: "+efx+"  ef y: "+efy);
         return 1-(efx+efy)*0.5;
    }
  
       // 1 for an even distribution, lower the more uneven it is
    public double evenFlow(double [] dist) {
       if (dist.length==1) return 1;
       double result=0;
       double n=dist.length;
       double m=1/n;
       double sum=0;
       double dmax;
       for (int i=0;i<dist.length;i++) {
           sum=sum+dist[i];
       }
       //jesli suma to zero
       if (sum<=0) return 0.0;
        for (int i=dist.length-1;i>=0;i--) {
           result=result+Math.abs(m-dist[i]/sum);
        }
        // dmax = 2(n-1)/n is the largest possible sum, reached when all mass sits in one cell.
        // E.g. n=4 with [1,0,0,0] gives 0.75+3*0.25 = 1.5 = dmax, so the result is 0. An empty
        // array has sum 0 and returns 0.
        dmax=1+(n-2)/n;
       return 1-result/dmax;
    }

    /**
     * Compares the mean squared distance of the points from their arithmetic mean with the squared
     * half-diagonal of the given box. E.g. a box of 0..100 on both axes gives md 5000, so points
     * averaging 1000 squared units from their mean score 0.8. A single point returns 1, and the
     * score drops below 0 once the points spread wider than md.
     */
    public double getAggregation3(double [] x, double[] y, double xmaxbb, double ymaxbb, double xminbb, double yminbb,  double[] standsize_sqrt_m) {
         if (x.length==1) return 1;
         double md=this.getDistNoSquare(xminbb, yminbb, xminbb+(xmaxbb-xminbb)*0.5, yminbb+(ymaxbb-yminbb)*0.5);
         System.out.println("maxd: "+md);
         double sumx=0;
         double sumy=0;
         for (int i=0;i<x.length;i++) {
             sumx=sumx+x[i];
             sumy=sumy+y[i];
         }
         sumx=sumx/x.length;
         sumy=sumy/x.length;
         System.out.println("centroid: "+sumx+" - "+sumy);
         double distsum=0;
         for (int i=0;i<x.length;i++) distsum=distsum+this.getDistNoSquare(x[i], y[i], sumx, sumy);
          distsum=distsum/x.length;
         return 1-distsum/md;
    }

    public double getAggregation4() {
        return 1;
    }

}
