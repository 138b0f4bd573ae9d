/*
 * Static 2D vector helpers over Vector2D, plus point placement on AWT Dimension objects used as
 * integer points, with width as x and height as y. absAngle, angle and their degree forms build on
 * innerProduct and on each other. Each createPointAuto overload returns a new Dimension a given
 * distance from start: away from one point, away from two, or into the widest angular gap among
 * many, with offsets truncated to int.
 */
package keg.common.math;

import java.awt.Dimension;
import java.util.Vector;

public class VecMath2D
{
    public static Vector2D add(Vector2D v1,Vector2D v2){
        return new Vector2D(v1.x+v2.x,v1.y+v2.y);
    }
    public static Vector2D subtract(Vector2D v1,Vector2D v2){
        return new Vector2D(v1.x-v2.x,v1.y-v2.y);
    }
    public static double length(Vector2D v){
        return Math.sqrt(v.x*v.x+v.y*v.y);
    }
    /**
     * Unsigned angle in radians, in [0, π]; a zero-length vector on either side gives 0.
     */
    public static double absAngle(Vector2D v1,Vector2D v2){
        double left  =v1.length();
        double right =v2.length();
        if(left  ==0){return 0.0;}
        if(right ==0){return 0.0;}
        double  ip=innerProduct(v1,v2);
        ip=ip/left/right;
        // Rounding can push the cosine just past ±1, where Math.acos gives NaN, so it is clamped
        // first.
        if(ip>=1.0){ip= 1.0;};
        if(ip<=-1.0){ip=-1.0;};
        return Math.acos(ip);
    }
    public static double absAngleDeg(Vector2D v1,Vector2D v2){
        return
            absAngle(v1,v2)*180.0/Math.PI;
    }
    /**
     * Signed angle: positive when v1.x*v2.y − v1.y*v2.x is negative, e.g. v1=(1,0), v2=(0,-1)
     * gives +π/2.
     */
    public static double angle(Vector2D v1,Vector2D v2){
        double r=absAngle(v1,v2);
        // When v1 is on the x axis the sign comes from v2.y alone. This differs from the cross
        // rule only when v2 is on the axis too: v1=(-1,0), v2=(1,0) gives +π, not −π.
        if(v1.y==0){
            if(v1.x>0){
                if(v2.y<0){
                    return  r;
                }else{
                    return -r;
                }
            }else{
                if(v2.y<0){
                    return -r;
                }else{
                    return  r;
                }
            }
        }
        double cross= v2.y*v1.x-v2.x*v1.y;
        if(cross<0.0){
            return r;
        }else{
            return -r;
        }
    }
    public static double angleDeg(Vector2D v1,Vector2D v2){
        return
            angle(v1,v2)*180.0/Math.PI;
    }
    public static double innerProduct(Vector2D v1,Vector2D v2){
        return v1.x*v2.x+v1.y*v2.y;
    }
    /**
     * ax+by+c=0
     * isNear
     * @param x1 first Point(x)
     * @param y1 first Point(y)
     * @param x2 secound Point(x)
     * @param y2 secound Point(y)
     * @param px px
     * @param py py
     * @param check_width maximum distance from the line
     */
    public static boolean isNear(
        double x1,
        double y1,
        double x2,
        double y2,
        double px,
        double py,
        double check_width
    ){
        if(Math.min(x1,x2)>px+check_width){return false;}
        if(Math.max(x1,x2)<px-check_width){return false;}
        if(Math.min(y1,y2)>py+check_width){return false;}
        if(Math.max(y1,y2)<py-check_width){return false;}
        // a, b and c describe the infinite line through both points, so l is the squared distance
        // from the point to that line. For (0,0),(10,0) and p=(5,1), l=100/100=1, which is below
        // 2*2 for width 2. If the two points coincide, l is NaN and the result is false.
        double a = y2-y1;
        double b = x1-x2;
        double c = x2*y1-x1*y2;
        double l =
            (a*px+b*py+c)
            *(a*px+b*py+c)
            /(a*a+b*b)
        ;
        return l < check_width*check_width;
    }
    /**
     * Rotates start→end by +120° or −120°, whichever result has the smaller vertical part (s1 or
     * s2), scales it to d and adds it to start. For start (0,0), end (10,0) and d=10 the two tie,
     * so −120° is taken, giving (-5,-8).
     */
    public static Dimension createPointAuto(Dimension start,Dimension end,int d){
        Dimension res = new Dimension();
        int kx = end.width  -start.width;
        int ky = end.height -start.height;
        double kr = Math.sqrt(kx*kx+ky*ky);
        double s1 = (0.8660254*kx - 1.0/2*ky);
        double s2 = (-0.8660254*kx - 1.0/2*ky);
        if(Math.abs(s1)<Math.abs(s2)){
            res.width =
                start.width+
                (int)
                ((
                    -1.0/2*kx -
                    0.8660254*ky
                )*d/kr);
            res.height =
                start.height+
                (int)
                ((0.8660254*kx-
                  1.0/2*ky
                )*d/kr);
        }else{
            res.width =
                start.width+
                (int)
                ((
                    -1.0/2*kx +
                    0.8660254*ky
                )*d/kr);
            res.height =
                start.height+
                (int)
                ((-0.8660254*kx -
                  1.0/2*ky
                )*d/kr);
        }
        return res;
    }
    /**
     * Steps d from start, opposite the bisector of the unit directions to e1 and e2. For start
     * (0,0), e1 (10,0), e2 (0,10) and d=10 the result is (-7,-7).
     */
    public static Dimension createPointAuto(Dimension start,Dimension e1,Dimension e2,int d){
        Dimension res = new Dimension();
        Vector2D vd1 = new Vector2D(e1.width-start.width, e1.height-start.height);
        Vector2D vd2 = new Vector2D(e2.width-start.width, e2.height-start.height);

        Vector2D v1 = vd1.multiple(1/vd1.length());
        Vector2D v2 = vd2.multiple(1/vd2.length());

        Vector2D v3 = add(v1,v2);
        Vector2D ev = v3.multiple(d/v3.length());

        res.width  = start.width-(int)(ev.x);
        res.height = start.height-(int)(ev.y);
        return res;
    }
    public static Dimension createPointAuto(Dimension start, Vector ev,int dist){
        Dimension res = new Dimension();
        double maxangle = 0.0;

        // There is one pass per element. lev starts at index 0, which is not marked in advance,
        // and already[] keeps any point from being picked twice.
        int loopval=ev.size();
        int lev=0;
        int min1i=-1;
        int max1i=-1;
        boolean []already;
        already=new boolean[ev.size()];
        for(int i=0;i<ev.size();i++){
            already[i]=false;
        }
        // Walk the points by smallest angle and keep the pair with the widest gap.
        while(loopval>0){
            Vector2D v1=new Vector2D(
                ((Dimension)ev.elementAt(lev)).width - start.width,
                ((Dimension)ev.elementAt(lev)).height- start.height
            );
            double theta=360.0;
            int num=-1;
            for(int i=0;i<ev.size();i++){
                if(!already[i]&&lev!=i){
                    double t= angleDeg(v1,
                        new Vector2D(
                            ((Dimension)ev.elementAt(i)).width-start.width,
                            ((Dimension)ev.elementAt(i)).height-start.height));
                    // angleDeg lies in (-180, 180]. Adding 360 maps it to [0, 360), so every gap
                    // is measured in one turning direction; e.g. -90 becomes 270.
                    while(t<0){
                        t+=360.0;
                    }
                    if(theta>t){
                        theta=t;
                        num  =i;
                    }
                }
            }
            if(maxangle<theta){
                min1i=lev;
                max1i=num;
                maxangle=theta;
            }
            lev=num;

            already[num]=true;
            loopval--;
        }
        Vector2D mx1 = new Vector2D(
            ((Dimension)ev.elementAt(min1i)).width-start.width,
            ((Dimension)ev.elementAt(min1i)).height-start.height);
        // Turn mx1 by half the widest gap towards max1i: the middle of the gap, also when it
        // is 180 degrees or more.
        double half = maxangle/2*Math.PI/180.0;
        Vector2D lm3 = new Vector2D(
            mx1.x*Math.cos(half)+mx1.y*Math.sin(half),
            mx1.y*Math.cos(half)-mx1.x*Math.sin(half));
        Vector2D mv3 = lm3.multiple(dist/lm3.length());
        res.width = start.width+(int)mv3.x;
        res.height= start.height+(int)mv3.y;
        return res;
    }
}
