/*
 * Maps points from a source plane to a target plane using calibration pairs given as interleaved
 * x,y arrays. The constructor drops points until no three are collinear in either plane. It then
 * builds a rotation-scale-translation for two points, one exact affine map for three, or, for
 * more, a Delaunay triangulation of the source points with one affine map per triangle.
 * transform(x, y) applies the map of the triangle containing the point. Outside the triangulation
 * it blends the maps of the two triangles beside the nearest boundary vertex. clearValues empties
 * the shared lists, after which transform returns (0, 0).
 */
package fi.brinotra.bbark.map;

import fi.brinotra.mapview.Point;

import java.util.ArrayList;
import java.util.Collections;

public class MapTransformation {
	/**
	 * Calibration pairs left after pruning; every other index in this class refers into this list.
	 */
	private ArrayList<Mapping> m_maps;
	/**
	 * Triangles of indices into m_maps, built only when four or more points survive pruning; it
	 * stays null otherwise, which transform uses to pick the single map.
	 */
	private ArrayList<Tri> m_division;
	/**
	 * One map per entry of m_division at the same index, or a single map when m_division is null.
	 */
	private ArrayList<Affine> m_affine;
	/**
	 * m_boundary holds the outer boundary vertices in walk order; m_bndtri[i] is the triangle
	 * owning the edge from the previous boundary vertex to m_boundary[i].
	 */
	private ArrayList<Integer> m_boundary, m_bndtri;
	/**
	 * Absolute threshold, compared with cross products and determinants in squared coordinate
	 * units, so its effect depends on coordinate scale.
	 */
	private static double Epsilon = 1e-12;

	private static class Vec {
		private double x = 0, y = 0;

		Vec(double xx, double yy) {
			x = xx;
			y = yy;
		}

		public Vec(Point point) {
			x = point.getX();
			y = point.getY();
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}

		double getAngle() {
			return Math.atan2(y, x);
		}

		double getLength() {
			return Math.sqrt(x*x + y*y);
		}

		double getSqrLength() {
			return x*x + y*y;
		}

		/**
		 * Returns (y, -x), a quarter turn clockwise with y pointing up; getOrthoRight turns
		 * counterclockwise.
		 */
		Vec getOrthoLeft() {
			return new Vec(y, -x);
		}

		Vec getOrthoRight() {
			return new Vec(-y, x);
		}

		Vec plus(Vec v) {
			return new Vec(x+v.x, y+v.y);
		}

		Vec minus(Vec v) {
			return new Vec(x-v.x, y-v.y);
		}

		Vec mul(double k) {
			return new Vec(x*k, y*k);
		}

		Vec div(double k) {
			return new Vec(x/k, y/k);
		}

		/**
		 * Unlike the other operations this changes the vector itself; a zero-length vector yields
		 * NaN components.
		 */
		Vec normalize() {
			double s = getLength();
			x /= s;
			y /= s;
			return this;
		}

		double dot(Vec v) {
			return x*v.x + y*v.y;
		}

		double[] toPoint() {
			return new double[] { x, y };
		}

		public String toString() {
			return "x: " + x + ", y: " + y;
		}
	}

	private static class Mapping {
		private Vec from, to;

		public Mapping() {
		}

		Mapping(Vec f, Vec t) {
			from = f;
			to = t;
		}

		public Vec getFrom() {
			return from;
		}

		public Vec getTo() {
			return to;
		}
		
		public String toString() {
			return "from: " + from + ", to: " + to;
		}
	}

	private static class Tri {
		private int a, b, c;

		Tri() {
		}

		Tri(int aa, int bb, int cc) {
			a = aa;
			b = bb;
			c = cc;
		}

		int getA() {
			return a;
		}

		int getB() {
			return b;
		}

		int getC() {
			return c;
		}
		
		public String toString() {
			return "a: " + a + ", b: " + b + ", c: " + c;
		}
	}

	private static class Edge {
		private int a, b;

		Edge() {
			a = 0;
			b = 0;
		}

		Edge(int aa, int bb) {
			a = aa;
			b = bb;
		}

		int getA() {
			return a;
		}

		int getB() {
			return b;
		}
		
		public String toString() {
			return "a: " + a + ", b: " + b;
		}
	}

	/**
	 * Homogeneous 3x3 matrix: a point maps to x' = m00*x + m01*y + m02 and y' = m10*x + m11*y +
	 * m12.
	 */
	private static class Affine {
		private double m[][];

		Affine() {
			m = new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
		}

		Affine(double mm[][]) {
			m = new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
			double mc[][] = mm.clone();
		}

		Affine(double a, double b, double c, double d, double e, double f) {
			// e and f land in the third column, so they are the translation.
			m = new double[][] { { a, b, e }, { c, d, f }, { 0, 0, 1 } };
		}

		double getMat(int i, int j) {
			return m[i][j];
		}

		void setMat(int i, int j, double n) {
			m[i][j] = n;
		}
	}

	// Inverse of a 3x3 matrix via cofactors; null if the matrix is singular
	private double[][] invert3(double m[][]) {
		double mi[][] = new double[3][3];
		for(int r=0; r<3; ++r) {
			// r1 and r2 are the two rows other than r, e.g. r = 1 gives 0 and 2; c1 and c2 pick
			// columns the same way, so mi holds signed cofactors.
			int r1 = r!=0?0:1;
			int r2 = r==r1+1?r1+2:r1+1;
			for(int c=0; c<3; ++c) {
				int c1 = c!=0?0:1;
				int c2 = c==c1+1?c1+2:c1+1;
				double s = ((r+c)&1)==1?-1.:1.;
				mi[r][c] = s*(m[r1][c1]*m[r2][c2]-m[r1][c2]*m[r2][c1]);
			}
		}
		// Determinant by expansion along row 0.
		double m0 = m[0][0]*mi[0][0] + m[0][1]*mi[0][1] + m[0][2]*mi[0][2];
		if(Math.abs(m0)<Epsilon)
			return null;
		double md[][] = new double[3][3];
		// Transposing the cofactors gives the adjugate, and dividing by the determinant gives the
		// inverse.
		for(int r=0; r<3; ++r) for(int c=0; c<3; ++c) md[c][r] = mi[r][c]/m0;
		return md;
	}

	public MapTransformation(double[] source, double[] target) {
		if(source.length != target.length)
			throw new IllegalArgumentException("source and target point counts mismatch");
		// Fewer than four numbers means fewer than two x,y pairs.
		if(source.length < 4)
			throw new IllegalArgumentException("at least two calibration points needed");

		m_maps = new ArrayList<Mapping>(source.length);

		for(int i=0; i<source.length; i+=2)
			m_maps.add(new Mapping(new Vec(source[i], source[i+1]), new Vec(target[i], target[i+1])));

		// Drop points until no three of them are aligned
		boolean c;
		do {
			int i, j = 0, k = 0, n = m_maps.size();
			c = true;
			// The "c &&" tests let the break in the innermost loop also end the two outer loops.
			for(i=0; c && i<n; ++i) for(j=i+1; c && j<n; ++j) for(k=j+1; k<n; ++k) {
				if(coaligned(m_maps.get(i).getFrom(), m_maps.get(j).getFrom(), m_maps.get(k).getFrom()) ||
						coaligned(m_maps.get(i).getTo(), m_maps.get(j).getTo(), m_maps.get(k).getTo())) {
					c = false;
					break;
				}
			}
			if(!c) {
				// the loop updates ran once more after the break
				--i;
				--j;
				// Of three collinear points, the farthest pair are the ends, so the point outside
				// that pair (the middle one) is removed. Distances are measured in the source
				// plane even when the collinearity was found in the target; each removal restarts
				// the scan.
				double x = m_maps.get(i).getFrom().minus(m_maps.get(j).getFrom()).getSqrLength();
				double y = m_maps.get(i).getFrom().minus(m_maps.get(k).getFrom()).getSqrLength();
				double z = m_maps.get(j).getFrom().minus(m_maps.get(k).getFrom()).getSqrLength();
				if(x>=y && x>=z)
					m_maps.remove(k);
				else if(y>=z && y>=x)
					m_maps.remove(j);
				else
					m_maps.remove(i);
			}
		}
		while(!c);

		m_affine = new ArrayList<Affine>(20);

		// Example: sources (0,0),(1,0) and targets (0,0),(0,2) give a = pi/2 and s = 2, so (1,0)
		// maps to (0,2). The translation makes point 0 land exactly on its target.
		if(m_maps.size() == 2) {
			double a = m_maps.get(1).getTo().minus(m_maps.get(0).getTo()).getAngle() -
					m_maps.get(1).getFrom().minus(m_maps.get(0).getFrom()).getAngle();
			double s = m_maps.get(1).getTo().minus(m_maps.get(0).getTo()).getLength() /
					m_maps.get(1).getFrom().minus(m_maps.get(0).getFrom()).getLength();
			double am00 = s*Math.cos(a);
			double am01 = -s*Math.sin(a);
			double am10 = s*Math.sin(a);
			double am11 = s*Math.cos(a);
			double x = m_maps.get(0).getFrom().getX()*am00 + m_maps.get(0).getFrom().getY()*am01;
			double y = m_maps.get(0).getFrom().getX()*am10 + m_maps.get(0).getFrom().getY()*am11;
			m_affine.add(new Affine(am00, am01, am10, am11,
					m_maps.get(0).getTo().getX() - x, m_maps.get(0).getTo().getY() - y));
		}
		else if(m_maps.size() == 3)
			m_affine.add(triAffine(0, 1, 2));
		else {
			triangulate();
			for(Tri t : m_division)
				m_affine.add(triAffine(t.getA(), t.getB(), t.getC()));
		}
	}

	/**
	 * Solves A*F = T, where the columns of F and T are the three source and target points in
	 * homogeneous form, so A = T*inverse(F) sends each source vertex exactly to its target. F is
	 * singular when the source points are collinear, and then the calibration error is thrown.
	 */
	private Affine triAffine(int i, int j, int k) {
		double[][] mFrom = { { m_maps.get(i).getFrom().getX(), m_maps.get(j).getFrom().getX(), m_maps.get(k).getFrom().getX() },
				{ m_maps.get(i).getFrom().getY(), m_maps.get(j).getFrom().getY(), m_maps.get(k).getFrom().getY() },
				{ 1,                                   1,                                   1 } };

		double[][] mTo = { { m_maps.get(i).getTo().getX(), m_maps.get(j).getTo().getX(), m_maps.get(k).getTo().getX() },
				{ m_maps.get(i).getTo().getY(), m_maps.get(j).getTo().getY(), m_maps.get(k).getTo().getY() },
				{ 1,                                 1,                                 1 } };

		double to[][] = null;
		to = invert3(mFrom);
		if(to == null)
			throw new RuntimeException("Error in map calibration");
		double am[][] = new double[3][3];
		for(int n=0; n<3; ++n) for(int m=0; m<3; ++m) {
			double s=0;
			for(int l=0; l<3; ++l) s += mTo[n][l]*to[l][m];
			am[n][m] = s;
		}
		Affine a = new Affine();
		for(int n=0; n<3; ++n) for(int m=0; m<3; ++m) a.setMat(n, m, am[n][m]);
		return a;

	}

	// True if x lies inside the circumcircle of triangle t
	private boolean insideCircle(Vec x, Tri t, ArrayList<Vec> v) {
		double m3[][] = new double[3][];
		m3[0] = new double[] { v.get(t.getA()).getX(), v.get(t.getA()).getY(), 0};
		m3[1] = new double[] { v.get(t.getB()).getX(), v.get(t.getB()).getY(), 0};
		m3[2] = new double[] { v.get(t.getC()).getX(), v.get(t.getC()).getY(), 0};
		for(int i=0; i<3; ++i) {
			m3[i][2] = (m3[i][0]*m3[i][0] - x.getX()*x.getX() + m3[i][1]*m3[i][1] - x.getY()*x.getY());
			m3[i][0] -= x.getX();
			m3[i][1] -= x.getY();
		}
		double d = 
				m3[0][0]*(m3[1][1]*m3[2][2] - m3[1][2]*m3[2][1]) -
				m3[0][1]*(m3[1][0]*m3[2][2] - m3[1][2]*m3[2][0]) +
				m3[0][2]*(m3[1][0]*m3[2][1] - m3[1][1]*m3[2][0]);

		return d>0;
	}

	/**
	 * Twice the signed area of o, a, b; it is positive when b lies left of the ray o to a.
	 */
	private double cross(Vec o, Vec a, Vec b) {
		Vec da = a.minus(o);
		Vec db = b.minus(o);
		return da.getX()*db.getY() - da.getY()*db.getX();
	}

	private boolean coaligned(Vec a, Vec b, Vec c) {
		return (Math.abs(cross(a, b, c)) < Epsilon);
	}

	private boolean insideTri(Vec x, Tri t) {
		double f1 = cross(m_maps.get(t.getA()).getFrom(), m_maps.get(t.getB()).getFrom(), x);
		double f2 = cross(m_maps.get(t.getB()).getFrom(), m_maps.get(t.getC()).getFrom(), x);
		double f3 = cross(m_maps.get(t.getC()).getFrom(), m_maps.get(t.getA()).getFrom(), x);
		// Assumes counterclockwise vertices; zero counts as inside, so a point on a shared edge
		// goes to the first matching triangle in list order.
		return f1 >= 0 && f2 >= 0 && f3 >= 0;
	}

	// Delaunay triangulation of the source points inside a large enclosing rectangle,
	// followed by extraction of the boundary polygon and its adjacent triangles
	private void triangulate() {
		Vec minc = m_maps.get(0).getFrom();
		Vec maxc = minc;
		for(Mapping p : m_maps) {
			if(p.getFrom().getX() < minc.getX())
				minc = new Vec(p.getFrom().getX(), minc.getY());
			if(p.getFrom().getY() < minc.getY())
				minc = new Vec(minc.getX(), p.getFrom().getY());
			if(p.getFrom().getX() > maxc.getX())
				maxc = new Vec(p.getFrom().getX(), maxc.getY());
			if(p.getFrom().getY() > maxc.getY())
				maxc = new Vec(maxc.getX(), p.getFrom().getY());
		}
		Vec d = maxc.minus(minc);
		// Grows the box by 1000 times its extent on each side, e.g. x from 0..10 becomes
		// -10000..10010, so every point lies well inside the starting rectangle.
		minc = minc.minus(d.mul(1000));
		maxc = maxc.plus(d.mul(1000));

		ArrayList<Vec> v = new ArrayList<Vec>(20);
		v.add(minc);
		v.add(new Vec(maxc.getX(), minc.getY()));
		v.add(maxc);
		v.add(new Vec(minc.getX(), maxc.getY()));
		ArrayList<Tri> t = new ArrayList<Tri>(20);
		// Two counterclockwise triangles cover the rectangle; corners take vertex indices 0 to 3,
		// so mapping i gets index i + 4.
		t.add(new Tri(0, 1, 2));
		t.add(new Tri(2, 3, 0));

		int n = 4;
		for(Mapping x : m_maps) {
			ArrayList<Edge> e = new ArrayList<Edge>(20);
			ArrayList<Tri> nt = new ArrayList<Tri>(20);
			// Bowyer-Watson insertion: triangles whose circumcircle holds the new point are
			// removed, and their edges are collected.
			for(Tri c : t) {
				if(insideCircle(x.getFrom(), c, v)) {
					e.add(new Edge(c.getA(), c.getB()));
					e.add(new Edge(c.getB(), c.getC()));
					e.add(new Edge(c.getC(), c.getA()));
				}
				else
					nt.add(c);
			}
			// An edge also present reversed is shared by two removed triangles and lies inside the
			// cavity. Each remaining border edge is joined to the new vertex n, keeping
			// counterclockwise order.
			for(Edge ce : e) {
				boolean f = false;
				for(Edge o : e) {
					if(ce.getA() == o.getB() && ce.getB() == o.getA()) {
						f = true;
						break;
					}
				}
				if(!f)
					nt.add(new Tri(ce.getA(), ce.getB(), n));
			}
			v.add(x.getFrom());
			++n;

			t = nt;
		}

		m_division = new ArrayList<Tri>(20);
		// n ended as 4 plus the number of points, so subtracting 4 leaves the point count.
		--n;
		n -= 3;

		ArrayList<ArrayList<Integer>> l = new ArrayList<ArrayList<Integer>>(20);
		
		for(int i=0; i<n; ++i) l.add(new ArrayList<Integer>());

		// Triangles touching a rectangle corner are dropped, and indices shift back to m_maps
		// positions.
		for(Tri c : t) {
			if(c.getA() < 4 || c.getB() < 4 || c.getC() < 4)
				continue;
			Integer a = c.getA() - 4;
			Integer b = c.getB() - 4;
			Integer cc = c.getC() - 4;
			m_division.add(new Tri(a, b, cc));
			// Records each directed edge unless its reverse was already recorded, in which case
			// both cancel as an interior edge. The Integer values make remove() drop an element
			// rather than an index. Afterwards only edges of a single triangle remain, forming the
			// counterclockwise boundary.
			if(!l.get(b).contains(a))
				l.get(a).add(b);
			else
				l.get(b).remove(a);
			if(!l.get(cc).contains(b))
				l.get(b).add(cc);
			else
				l.get(cc).remove(b);
			if(!l.get(a).contains(cc))
				l.get(cc).add(a);
			else
				l.get(a).remove(cc);
		}

		// Sorting makes the walk take the smallest neighbour when a vertex has several outgoing
		// boundary edges.
		for(ArrayList<Integer> x : l)
			Collections.sort(x);
		
		m_boundary = new ArrayList<Integer>(20);
		
		for(int i=0; i<n; ++i)
			if(l.get(i).size() > 0) {
				m_boundary.add(i);
				break;
			}
		// Follows the first outgoing boundary edge from each vertex until it returns to the
		// starting vertex.
		int b = m_boundary.get(m_boundary.size()-1);
		while(!l.get(b).get(0).equals(m_boundary.get(0))) {
			b = l.get(b).get(0);
			m_boundary.add(b);
		}

		int bs = m_boundary.size(); 
		
		m_bndtri = new ArrayList<Integer>(20);
		
		for(int i=0; i<bs; ++i) {
			int b1 = m_boundary.get(i==0?bs-1:i-1);
			int b2 = m_boundary.get(i);
			for(int j=0; j<m_division.size(); ++j)
				if(b1 == m_division.get(j).getA() && b2 == m_division.get(j).getB() ||
					b1 == m_division.get(j).getB() && b2 == m_division.get(j).getC() ||
					b1 == m_division.get(j).getC() && b2 == m_division.get(j).getA()) {
					m_bndtri.add(j);
					break;
				}
		}
	}

	/**
	 * Distance from p to the line through a with direction u; u must be unit length.
	 */
	private double pointDist(Vec a, Vec u, Vec p) {
		return p.minus(a).minus(u.mul(p.minus(a).dot(u))).getLength();
	}

	private Vec transform(Vec x, Affine a) {
		return new Vec(x.getX() * a.getMat(0, 0) + x.getY() * a.getMat(0, 1) + a.getMat(0, 2),
				x.getX() * a.getMat(1, 0) + x.getY() * a.getMat(1, 1) + a.getMat(1, 2));
	}

	public double[] transform(double x, double y) {
		// Empty after clearValues, giving (0, 0).
		if(m_affine == null || m_affine.isEmpty())
			return new double[2];
		Vec xy = new Vec(x, y);
		if(m_division == null)
			return transform(xy, m_affine.get(0)).toPoint();

		for(int i=0, n=m_division.size(); i<n; ++i)
			if(insideTri(xy, m_division.get(i)))
				return transform(xy, m_affine.get(i)).toPoint();

		// Outside the triangulation: blend the transforms of the two nearest boundary triangles
		for(int i=0, n=m_boundary.size(); i<n; ++i) {
			// p1, c and p2 are consecutive boundary vertices. u1 and u2 are unit normals of the
			// edges p1 to c and c to p2, pointing away from the interior, and u bisects them.
			int p1 = m_boundary.get(i==0?n-1:i-1);
			int c = m_boundary.get(i);
			int p2 = m_boundary.get(i==n-1?0:i+1);

			Vec v1 = m_maps.get(p1).getFrom().plus(m_maps.get(c).getFrom()).mul(0.5);
			Vec v2 = m_maps.get(c).getFrom().plus(m_maps.get(p2).getFrom()).mul(0.5);
			Vec v = m_maps.get(c).getFrom();
			Vec u1 = m_maps.get(c).getFrom().minus(m_maps.get(p1).getFrom()).getOrthoLeft().normalize();
			Vec u2 = m_maps.get(p2).getFrom().minus(m_maps.get(c).getFrom()).getOrthoLeft().normalize();

			Vec u = u1.plus(u2).normalize();

			// Accepts xy only between the normal lines through both edge midpoints and outside at
			// least one of the two half-edges at c, a wedge around vertex c.
			if(!(cross(v1, v1.plus(u1), xy) >= 0 && cross(v2, v2.plus(u2), xy) <= 0 && (cross(v1, v, xy) <= 0 || cross(v2, v, xy) >= 0)))
				continue;

			double d = pointDist(v, u, xy);

			double frac;

			// frac is 0.5 on the bisector and moves toward 1 (toward p2's side) or 0 (toward p1's
			// side) near the wedge edge. Example: on p2's side with d = 1 and a nearer line
			// distance of 3, frac = 1 - 0.5*3/4 = 0.625.
			if(cross(v, v.plus(u), xy) >= 0)
				frac = 1 - 0.5*Math.min(pointDist(v2, u2.getOrthoRight(), xy), pointDist(v2, u2, xy))/
						(d + Math.min(pointDist(v2, u2.getOrthoRight(), xy), pointDist(v2, u2, xy)));
			else
				frac = 0.5*Math.min(pointDist(v1, u1.getOrthoRight(), xy), pointDist(v1, u1, xy))/
						(d + Math.min(pointDist(v1, u1.getOrthoRight(), xy), pointDist(v1, u1, xy)));

			// Weights the map of the triangle on edge p1 to c by 1 - frac and the map of the
			// triangle on edge c to p2 by frac.
			Vec p = transform(xy, m_affine.get(m_bndtri.get(i))).mul(1 - frac).plus(
					transform(xy, m_affine.get(m_bndtri.get(i==n-1?0:i+1))).mul(frac));

			return p.toPoint();
		}
		// A point matched by no wedge gets (0, 0).
		return new double[2];
	}
	
	/**
	 * m_division, m_boundary and m_bndtri are null when two or three points were used, hence the
	 * checks.
	 */
	public void clearValues() {
		m_maps.clear();
		if(m_division != null)
			m_division.clear();
		m_affine.clear();
		if(m_boundary != null)
			m_boundary.clear();
		if(m_bndtri != null)
			m_bndtri.clear();
	}
}
