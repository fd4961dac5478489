package fr.qualefen.homelab;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int black = 2131099682;
    public static int hubmedia_nuit = 2131099752;
    public static int ic_launcher_background = 2131099753;
    public static int white = 2131100403;
  }
  public static final class drawable {
    private drawable() {}
    public static int accueil_jour = 2131230839;
    public static int accueil_nuit = 2131230840;
    public static int banniere_tv = 2131230843;
    public static int ecran_lancement = 2131230857;
    public static int fond_dialogue_clair = 2131230941;
    public static int fond_dialogue_fonce = 2131230942;
    public static int hubmedia_avant = 2131230943;
    public static int hubmedia_fond = 2131230944;
    public static int ic_launcher_background = 2131230955;
    public static int ic_launcher_foreground = 2131230956;
    public static int widget_fond = 2131231041;
  }
  public static final class id {
    private id() {}
    public static int main = 2131362094;
    public static int reprise_detail = 2131362217;
    public static int reprise_fond = 2131362218;
    public static int reprise_titre = 2131362219;
    public static int widget_icone1 = 2131362359;
    public static int widget_icone2 = 2131362360;
    public static int widget_icone3 = 2131362361;
    public static int widget_icone4 = 2131362362;
    public static int widget_nom1 = 2131362363;
    public static int widget_nom2 = 2131362364;
    public static int widget_nom3 = 2131362365;
    public static int widget_nom4 = 2131362366;
    public static int widget_slot1 = 2131362367;
    public static int widget_slot2 = 2131362368;
    public static int widget_slot3 = 2131362369;
    public static int widget_slot4 = 2131362370;
    public static int widget_titre = 2131362371;
    public static int widget_vide = 2131362372;
  }
  public static final class layout {
    private layout() {}
    public static int activity_main = 2131558428;
    public static int widget_favoris = 2131558528;
    public static int widget_reprise = 2131558529;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int hubmedia = 2131689472;
    public static int hubmedia_rond = 2131689473;
    public static int ic_launcher = 2131689474;
    public static int ic_launcher_foreground = 2131689475;
    public static int ic_launcher_round = 2131689476;
  }
  public static final class raw {
    private raw() {}
    public static int isrg_root_x1 = 2131820544;
    public static int isrg_root_x2 = 2131820545;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131886108;
  }
  public static final class style {
    private style() {}
    public static int Base_Theme_MyApplication = 2131951736;
    public static int HomeLab_Dialogue_Clair = 2131951939;
    public static int HomeLab_Dialogue_Fonce = 2131951940;
    public static int Theme_HubMedia = 2131952207;
    public static int Theme_MyApplication = 2131952282;
  }
  public static final class xml {
    private xml() {}
    public static int backup_rules = 2132082688;
    public static int chemins_fichiers = 2132082689;
    public static int data_extraction_rules = 2132082690;
    public static int network_security_config = 2132082691;
    public static int securite_reseau = 2132082692;
    public static int widget_favoris_info = 2132082693;
    public static int widget_reprise_info = 2132082694;
  }
}
